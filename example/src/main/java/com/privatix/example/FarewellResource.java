/*
 * Serves GET /farewells/{name} and answers "Goodbye, " followed by the name taken from the path,
 * so /farewells/world gives "Goodbye, world".
 */
package com.privatix.example;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/farewells")
public class FarewellResource {

    @GET
    @Path("/{name}")
    public String sayFarewell(@PathParam("name") String name) {
        return "Goodbye, " + name;
    }

    @DELETE
    @Path("/{name}")
    public void forget(@PathParam("name") String name) {
    }
}
