/*
 * JAX-RS resource under /greetings whose results are produced as JSON: GET by id builds a
 * GreetingMessage from the id and Greeting's text for it, and POST hands the received message
 * straight back unchanged.
 */
package com.privatix.example;

import java.util.Collections;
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
        return Collections.emptyList();
    }

    @GET
    @Path("/{id}")
    public GreetingMessage getGreeting(@PathParam("id") long id) {
        GreetingMessage greeting = new GreetingMessage();
        greeting.setId(id);
        // The name passed on is "#" plus the id, so id 7 gives the text "Hello, #7".
        greeting.setText(new Greeting().greet("#" + id));
        return greeting;
    }

    @POST
    public GreetingMessage createGreeting(GreetingMessage greeting) {
        return greeting;
    }

    /**
     * Holds one greeting's id and text; getGreeting fills it through the setters, and
     * createGreeting receives it as the request body and returns the same object.
     */
    public static class GreetingMessage {
        private long id;
        private String text;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
