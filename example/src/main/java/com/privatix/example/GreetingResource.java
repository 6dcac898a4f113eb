package com.privatix.example;

import java.util.List;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/greetings")
@Produces("application/json")
public class GreetingResource {

    @GET
    public List<GreetingMessage> listGreetings(@QueryParam("limit") Integer limit) {
        return null;
    }

    @GET
    @Path("/{id}")
    public GreetingMessage getGreeting(@PathParam("id") long id) {
        return null;
    }

    @POST
    public GreetingMessage createGreeting(GreetingMessage greeting) {
        return greeting;
    }

    public static class GreetingMessage {
        public long id;
        public String text;
    }
}
