/*
 * Stand-in for the platform's SerializationUtils: JSON in and out. Whole numbers read back as Long.
 */
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;

import standin.Json;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        try {
            return Json.MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return Json.MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
