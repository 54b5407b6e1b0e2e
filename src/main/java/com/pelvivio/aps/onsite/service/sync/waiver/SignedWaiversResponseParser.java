/*
 * Streams the signed waiver response with Jackson, reading the top-level object token by token and
 * building a tree only for each registration's array of Ids. Each numeric Id goes to
 * DbSignedWaiverOperation.onParserSignedWaiver in document order. flush is called once after the
 * loop, so buffered writes finish before the result is returned. Progress is estimated by adding
 * fixed per-value byte sizes and comparing the sum with the m_length size; it is posted as a
 * sticky SignedWaiverProgressEvent capped at 99. The result is true only when no IOException
 * occurs and the success flag, if present, is true.
 */
package com.pelvivio.aps.onsite.service.sync.waiver;

import com.pelvivio.aps.onsite.service.sync.SignedWaiverProgressEvent;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * Parse downloaded signed waivers and pass them on to the local db operation.
 * Multiple waivers per registration are handled.
 * {
 *     success: true,
 *     errorString: "",
 *     results: {
 *         signedWaiverIdsOfRegistrations: {
 *             "registrationId": [signedWaiverId, ...],
 *             ...
 *         }
 *     }
 * }
 */
class SignedWaiversResponseParser {

    /**
     * Contract with the parser: onParserSignedWaiver is called once per numeric array element, and
     * flush is called once when parsing ends without an IOException.
     */
    interface DbSignedWaiverOperation
    {
        void onParserSignedWaiver(String registrationId, String participantId);
        void flush();
    }

    private static final String TAG = "SignedWaiversResponseParser";

    private static final String NODE_RESULTS = "results";

    // object mapping each registration Id to its array of signed waiver Ids
    private static final String NODE_SIGNED_WAIVER_IDS_OF_REGISTRATIONS = "signedWaiverIdsOfRegistrations";

    private static final String NODE_SUCCESS = "success";
    private static final String NODE_ERROR_STRING = "errorString";

    /**
     * Per-value byte sizes used only for the progress estimate; they are added to
     * mWaiversMemorySize as values are read.
     */
    private static final int MEM_SIZE_LONG = 24;
    private static final int MEM_SIZE_INTEGER = 16;
    private static final int MEM_SIZE_BOOLEAN = 16;
    private static final int MEM_SIZE_STRING = 24;

    /**
     * Response size in bytes from m_length, or 0 when unknown, in which case no intermediate
     * progress is posted.
     */
    private int mResponseSize;
    private int mWaiversMemorySize;
    private DbSignedWaiverOperation mDbSignedWaiverOperation;

    SignedWaiversResponseParser(DbSignedWaiverOperation  dbSignedWaiverOperation) {
        mDbSignedWaiverOperation = dbSignedWaiverOperation;
    }

    /**
     * Acts only on the signedWaiverIdsOfRegistrations name; inside it, each key is a registration
     * Id whose array value is read whole and passed to handleSignedWaivers.
     */
    private void handleSignedWaiverIdsOfRegistrations(String nodeName, JsonParser jp) throws IOException {
        if (nodeName.equals(NODE_SIGNED_WAIVER_IDS_OF_REGISTRATIONS)) {
            // NODE_SIGNED_WAIVER_IDS_OF_REGISTRATIONS object maps registration Ids to signed waiver Id arrays
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Not start with a json object for participants");
            }

            // Each pass starts on a field name; readValueAsTree leaves the parser on the array's
            // END_ARRAY, so the next nextToken lands on the following key or the closing brace.
            while (jp.nextToken()!= JsonToken.END_OBJECT) {
                nodeName = jp.getCurrentName(); // registration Id
                if (jp.nextToken() == JsonToken.START_ARRAY) {
                    // signedWaivers array got to be the next token
                    JsonNode signedWaivers = jp.readValueAsTree();
                    handleSignedWaivers(nodeName, signedWaivers);
                }
            }
        }
    }

    private void handleSignedWaivers(String registrationId, JsonNode signedWaivers) {

        // Every element counts 16 bytes, numeric or not; with m_length 3200, 24 bytes for success
        // and a first array of 10 Ids, the sum is 184 and progress is (int)(184 / 3200 * 100) = 5.
        mWaiversMemorySize += signedWaivers.size() * MEM_SIZE_INTEGER;

        for (int i = 0; i < signedWaivers.size(); i++) {
            // record this signed waiver Id
            JsonNode nodeSignedWaiver = signedWaivers.get(i);
            // Non-numeric elements are skipped; a numeric one is passed as the decimal string of
            // asLong, so a fractional value is truncated.
            if (JsonNodeType.NUMBER == nodeSignedWaiver.getNodeType()) {
                long participantId = nodeSignedWaiver.asLong();
                mDbSignedWaiverOperation.onParserSignedWaiver(registrationId, String.valueOf(participantId));
            }

        }

        // Skipped when the size is 0 (unknown); estimates of 100 or more are held at 99 so that
        // only SignedWaiversDownloadRunnable reports completion.
        if (mResponseSize > 0) {
            int progressPercentage = (int) ((float) mWaiversMemorySize / mResponseSize * 100);
            if (progressPercentage >= 100) {
                progressPercentage = 99;
            }
            if (EventBus.getDefault().hasSubscriberForEvent(SignedWaiverProgressEvent.class)) {
                EventBus.getDefault().removeStickyEvent(SignedWaiverProgressEvent.class);
                EventBus.getDefault().postSticky(new SignedWaiverProgressEvent(progressPercentage));
            }
        }
    }

    boolean parseAndOperate(InputStream in, Long fileSize) {

        mResponseSize = (fileSize == null)? 0 : fileSize.intValue();
        final JsonFactory jsonFactory = new MappingJsonFactory();
        JsonParser jsonParser = null;
        boolean parseSuccess = false;
        // Starts true, so a response without a success field counts as successful if it parses.
        boolean serverSuccess = true;

        try {
            jsonParser = jsonFactory.createParser(in);
            // Found start of json object,
            if (jsonParser.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Not start with a json object for results");
            }

            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

                final String nodeName = jsonParser.getCurrentName();

                // Breaking here still flushes and returns the success flag read so far.
                if (nodeName == null) {
                    // Unexpected token without a name, stop parsing
                    break;
                }

                if (nodeName.equals(NODE_SUCCESS)) {
                    // Get the success flag
                    jsonParser.nextToken();
                    // A non-boolean value throws and ends parsing as a failure. Otherwise the
                    // value becomes the result once parsing completes.
                    serverSuccess = jsonParser.getBooleanValue();
                    Logger.info(getClass(), NODE_SUCCESS + " found: " + serverSuccess );
                    mWaiversMemorySize += MEM_SIZE_LONG;
                } else if (NODE_ERROR_STRING.equals(nodeName)) {
                    // Read error string returned from server
                    jsonParser.nextToken();
                    final String errorString = jsonParser.getValueAsString();
                    if (errorString != null) {
                        mWaiversMemorySize += MEM_SIZE_STRING;
                    }
                } else if (nodeName.equals(NODE_RESULTS)) {
                    if (jsonParser.nextToken() != JsonToken.START_OBJECT) {
                        throw new IOException("Not start with a json object for results");
                    }
                    // Handle results
                    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                        final String resultNodeName = jsonParser.getCurrentName();
                        handleSignedWaiverIdsOfRegistrations(resultNodeName, jsonParser);
                    }
                } else {
                    // Unknown fields: step onto the value and skip it whole, so nested objects or
                    // arrays do not disturb the loop.
                    jsonParser.nextToken();
                    jsonParser.skipChildren();
                }
            }

            // Reached both at the closing brace and after the null-name break; an IOException
            // skips it, so Ids buffered below the batch size are not written.
            mDbSignedWaiverOperation.flush();
            // Parsing completed without error; the result follows the server's success flag
            parseSuccess = serverSuccess;

        } catch (IOException e) {
            // Jackson parse errors are IOExceptions too, so any malformed input ends here with
            // parseSuccess still false.
            Logger.debugFormat(getClass(), SignedWaiversConstants.LOG  + "|SignedWaiversResponseParserException", e);
        } finally {
            if (jsonParser != null) {
                try {
                    // With Jackson's default AUTO_CLOSE_SOURCE setting, closing the parser also
                    // closes the response stream.
                    jsonParser.close();
                } catch (IOException e) {
                    Logger.debugFormat(getClass(), SignedWaiversConstants.LOG  + "|CloseJsonParserException", e);
                }
            }
        }
        return parseSuccess;
    }

}
