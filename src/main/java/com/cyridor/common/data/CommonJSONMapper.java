/*
 * Holds one shared Jackson ObjectMapper, built once in the static initializer, and can build more
 * with the same settings. Unknown JSON properties are ignored, getter and setter detection is off
 * so fields carry the data, and org.json types are supported.
 */
package com.cyridor.common.data;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

public class CommonJSONMapper {

    final static ObjectMapper mapper;

    static {
        mapper = CommonJSONMapper.makeDefaultMapper();
    }

    public static ObjectMapper get() {
        return mapper;
    }

    /**
     * Public so a caller can get its own mapper with these settings and change it without touching
     * the shared instance.
     */
    public static ObjectMapper makeDefaultMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.configure(MapperFeature.AUTO_DETECT_GETTERS, false);
        mapper.configure(MapperFeature.AUTO_DETECT_SETTERS, false);
        mapper.registerModule(new JsonOrgModule());
        return mapper;
    }

}
