/*
 * Reads a whole response stream into bytes and passes them to saveResponseBytes. It then parses
 * only the leading fields: the top-level success flag, plus timeStamp, total and startIndex under
 * results.participants. Each of these is reported to the listener as it is found. Unlike the body
 * parser, it does not skip unknown fields: at each level, the first unrecognised name breaks out
 * of that loop. parseCompleted gets true only when no IOException occurred and success was true.
 */
package com.pelvivio.aps.onsite.service.sync.regparser;

import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;

/*
 * The partial body parser that parse certain headers that identify the body content
 */
public class RegistrationsHeaderParser {

    /**
     * Receives every value this parser finds, plus the raw response bytes and the final result.
     */
    RegistrationsHeaderParserListener headerParserListener;

    public interface RegistrationsHeaderParserListener {

        void timeStampFound(String timeStamp);

        void totalCountFound(int totalCount);

        void startIndexFound(int startIndex);

        void parseCompleted(boolean success);

        /**
         * Receives the complete response body, so the same bytes can be parsed again later without
         * re-reading the stream.
         */
        void saveResponseBytes(byte[] responseBytes);
    }

    //constructor
    public RegistrationsHeaderParser(RegistrationsHeaderParserListener listener) {
        headerParserListener = listener;
    }

    /*
     * parse the essential header for paging and archive
     */
    public void parseResponseHeaderPart(InputStream input) {
        // Stays false unless parsing reaches the end of the try block, so any IOException,
        // including one from reading the stream, reports failure.
        boolean success = false;

        try {
            ObjectMapper mapper1 = new ObjectMapper();
            JsonFactory f = mapper1.getFactory();

            // read the stream into a byte array so the response can be saved and parsed again later
            byte[] byteArray = OnSiteHttpClient.readBytes(input);
            // Called before any parsing, so the bytes are handed over even if header parsing fails
            // afterwards.
            headerParserListener.saveResponseBytes(byteArray);

            // Parses the in-memory copy, because readBytes has already consumed the input stream.
            JsonParser jp = f.createParser(byteArray);

            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Not start with a json object");
            }

            // only reported when the header was parsed without error
            boolean successFound = false;

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String name = jp.getCurrentName();

                // A null name ends the top-level loop early. The result then depends only on
                // whether "success" was already seen.
                if (name == null) {
                    break;
                }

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
                                String subname = jp.getCurrentName();

                                if (subname.equals("timeStamp")) {
                                    jp.nextToken();

                                    // getValueAsString converts scalar values to text, so a
                                    // numeric timestamp is also reported as a string.
                                    String timeStamp = jp.getValueAsString();
                                    headerParserListener.timeStampFound(timeStamp);
                                    Logger.info(getClass(), "timeStamp found: " + timeStamp);
                                } else if (subname.equals("total")) {
                                    jp.nextToken();

                                    // getValueAsInt converts numeric text too, and yields 0 when
                                    // the value cannot be converted.
                                    int totalCount = jp.getValueAsInt();
                                    headerParserListener.totalCountFound(totalCount);
                                    Logger.info(getClass(), "totalCount found: " + totalCount);
                                } else if (subname.equals("startIndex")) {
                                    jp.nextToken();

                                    int startIndex = jp.getValueAsInt();
                                    headerParserListener.startIndexFound(startIndex);
                                    Logger.info(getClass(), "startIndex found: " + startIndex);
                                } else {
                                    Logger.info(getClass(), "Unknown name skipped under participants: " + subname);
                                    // An unknown participants field ends the participants loop
                                    // there. Any timeStamp, total or startIndex after it is never
                                    // reported.
                                    break;
                                }
                            }
                        } else {
                            Logger.info(getClass(), "Unknown name skipped under results: " + name);
                            break;
                        }
                    }
                } else {
                    Logger.info(getClass(), "Unknown name skipped : " + name);
                    break;
                }
            }

            jp.close();
            // success reflects the "success" field only if it appeared before a break or the
            // closing brace.
            success = successFound;
        } catch (IOException ex) {
            // a parse error is reported as an unsuccessful parse
        }

        // Called after both a normal parse and a caught IOException, so the listener hears the
        // outcome either way.
        headerParserListener.parseCompleted(success);
    }
}
