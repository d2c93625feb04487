/*
 * Checks that an offline-partitions request and its error response survive being written to bytes
 * and read back. Both tests serialize a request with a fixed header, parse the header to move the
 * buffer to the body, then decode the body with the header's version.
 */
package org.apache.kafka.common.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.apache.kafka.common.errors.NotControllerException;
import org.apache.kafka.common.message.DescribeOfflinePartitionsRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.junit.Test;

public class DescribeOfflinePartitionsRequestTest {

    private static ByteBuffer serializeRequest(DescribeOfflinePartitionsRequest request) {
        // Fixed client id and correlation id 7 let the tests check them after parsing.
        return request.serialize(new RequestHeader(ApiKeys.DESCRIBE_OFFLINE_PARTITIONS, request.version(), "caller", 7));
    }

    @Test
    public void requestRoundTripsThroughHeaderAndParse() {
        DescribeOfflinePartitionsRequest request =
            new DescribeOfflinePartitionsRequest.Builder(new DescribeOfflinePartitionsRequestData()).build();
        ByteBuffer buffer = serializeRequest(request);

        RequestHeader header = RequestHeader.parse(buffer);
        assertEquals(ApiKeys.DESCRIBE_OFFLINE_PARTITIONS, header.apiKey());
        assertEquals("caller", header.clientId());
        assertEquals(7, header.correlationId());
        DescribeOfflinePartitionsRequest parsed = DescribeOfflinePartitionsRequest.parse(buffer, header.apiVersion());
        assertEquals(request.version(), parsed.version());
        // The body has no fields, so once it is read nothing may remain; a leftover byte would
        // mean the header and body sizes disagree.
        assertFalse(buffer.hasRemaining());
    }

    @Test
    public void errorResponseIsReadBackFromItsBytes() {
        DescribeOfflinePartitionsRequest request =
            new DescribeOfflinePartitionsRequest.Builder(new DescribeOfflinePartitionsRequestData()).build();
        RequestHeader header = RequestHeader.parse(serializeRequest(request));

        AbstractResponse response = request.getErrorResponse(250, new NotControllerException("not the controller"));
        ByteBuffer buffer = response.serialize(header.apiVersion(), header.toResponseHeader());

        // Parsing the response header first moves the buffer to the body, and it must use the
        // header version the response was written with, which carries the correlation id 7.
        assertEquals(7, ResponseHeader.parse(buffer, header.apiKey().responseHeaderVersion(header.apiVersion())).correlationId());
        DescribeOfflinePartitionsResponse read = DescribeOfflinePartitionsResponse.parse(buffer, header.apiVersion());
        assertEquals(Errors.NOT_CONTROLLER.code(), read.data().errorCode());
        assertEquals(Collections.singletonMap(Errors.NOT_CONTROLLER, 1), read.errorCounts());
        assertEquals(250, read.throttleTimeMs());
        // The error response sets no topics, so the decoded list is empty.
        assertTrue(read.data().offlineTopicPartitions().isEmpty());
    }
}
