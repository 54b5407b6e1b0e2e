/*
 * Streams one response body with Jackson. It walks the top-level "success" flag and the path
 * results.participants.registrations, binding each array element to a LocalRegistration. Each
 * registration is serialized back to JSON and handed, together with the object, to
 * registrationParseUpdate; every other field is skipped along with its children.
 * registrationParseCompleted reports true only when the body parsed without an IOException and
 * carried success true. Null input, a structure error or thread interruption all report false.
 */
package com.pelvivio.aps.onsite.service.sync.regparser;

import com.pelvivio.aps.onsite.service.database.LocalRegistration;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import app.log.Logger;

import java.io.IOException;

/*
 * The parser that parses the registrations from a response body
 */
public class RegistrationsForOfflineParser {

    /**
     * Holds the last successful serialization. If writing a registration fails, the update
     * callback receives the previous registration's JSON, or the initial empty string.
     */
    private String jsonString = "";
    RegistrationsBodyParserListener bodyParserListener;
    /**
     * Built once in init and reused for every registration serialized in parseResponseBodyPart.
     */
    private ObjectWriter writer;

    public interface RegistrationsBodyParserListener {

        void registrationParseCompleted(boolean success);

        void registrationParseUpdate(LocalRegistration registration, String json);
    }

    //constructor
    public RegistrationsForOfflineParser(RegistrationsBodyParserListener listener) {
        bodyParserListener = listener;
        init();
    }

    /**
     * A failure while closing is only logged, so it never changes the result that has already been
     * computed.
     */
    private void safeClose(JsonParser parser) {
        if (parser != null) {
            try {
                parser.close();
            } catch (IOException e) {
                Logger.debugFormat(getClass(), "RegistrationParseError", e);
            }
        }
    }

    /**
     * Jackson init configuration
     */
    public void init() {
        // The constructor calls init, so the writer exists before any parse call uses it.
        ObjectMapper localMapper = new ObjectMapper();
        writer = localMapper.writerFor(LocalRegistration.class);
    }

    /**
     * parse bytes[] input
     *
     * @param input - the registration data source
     */
    public void parseResponseBodyPart(byte[] input) {
        // Null input is reported as a failed parse straight away, without creating a parser.
        if (input == null) {
            bodyParserListener.registrationParseCompleted(false);
            return;
        }

        boolean success = false;
        JsonParser jp = null;

        try {
            // A new mapper and reader are built on each call; only the writer is shared across
            // calls.
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory f = mapper.getFactory();
            ObjectReader reader = mapper.readerFor(LocalRegistration.class);
            jp = f.createParser(input);

            // The body must be a JSON object. Anything else throws, and the catch block turns that
            // into a false result.
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Not start with a json object");
            }

            // only reported when the whole body was parsed
            boolean successFound = false;

            // Nested values are fully consumed inside the branches, so this loop stops only at the
            // END_OBJECT that closes the top-level body.
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String name = jp.getCurrentName();

                // Field order does not matter. If "success" never appears, successFound stays
                // false and the whole parse reports failure, even when registrations were
                // delivered.
                if (name.equals("success")) {
                    jp.nextToken();
                    successFound = jp.getBooleanValue();
                    Logger.info(getClass(), "success found: " + successFound);
                } else if (name.equals("results")) {
                    if (jp.nextToken() != JsonToken.START_OBJECT) {
                        throw new IOException("Not start with a json object for results");
                    }

                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        name = jp.getCurrentName();

                        if (name.equals("participants")) {
                            if (jp.nextToken() != JsonToken.START_OBJECT) {
                                throw new IOException("Not start with a json object for participants");
                            }

                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                name = jp.getCurrentName();

                                if (name.equals("registrations")) {
                                    // move to the next token
                                    if (jp.nextToken() != JsonToken.START_ARRAY) {
                                        throw new IOException("Not start with a json array");
                                    }

                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        // readValue consumes the whole array element. The next
                                        // nextToken call therefore lands on the following element
                                        // or on END_ARRAY.
                                        LocalRegistration registration = reader.readValue(jp);

                                        try {
                                            jsonString = writer.writeValueAsString(registration);
                                        } catch (Exception ex) {
                                            Logger.debug(getClass(), "Jackson output error: " + ex.getMessage());
                                        }

                                        // Delivered one at a time as they are read, so the
                                        // listener sees registrations before the parse result is
                                        // known.
                                        bodyParserListener.registrationParseUpdate(registration, jsonString);

                                        // Interruption is checked after each delivered
                                        // registration. The parse stops with false, and the
                                        // finally block still closes the parser.
                                        if (Thread.currentThread().isInterrupted()) {
                                            Logger.info(getClass(), "Thread interrupted.");

                                            bodyParserListener.registrationParseCompleted(false);
                                            return;
                                        }
                                    }
                                } else {
                                    // Moves onto the value of any other field and skips it.
                                    jp.nextToken();
                                    // nextToken moves from the field name to its value.
                                    // skipChildren then jumps past a nested object or array, and
                                    // does nothing for a scalar value.
                                    jp.skipChildren();
                                }
                            }
                        } else {
                            jp.nextToken();
                            jp.skipChildren();
                        }
                    }
                } else {
                    jp.nextToken();
                    jp.skipChildren();
                }
            }

            // Reached only when the whole top-level object was walked without an IOException.
            success = successFound;
        } catch (IOException ex) {
            // a parse error is reported as an unsuccessful parse
        } finally {
            safeClose(jp);
        }

        // Reached after a normal parse and after a caught IOException, but not after the null or
        // interrupted returns above.
        bodyParserListener.registrationParseCompleted(success);
        Logger.info(getClass(), "ParseCompleted");
    }
}
