/*
 * Serializes a maps proxy meta object to JSON with the shared mapper, and returns the text {} if
 * writing throws an IOException.
 */
package app.maps2;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.geo.data.MapsProxyMeta;

import java.io.IOException;

public class MapsMetaSerializer {
    public static String toJson(MapsProxyMeta meta) {
        try {
            return CommonJSONMapper.get().writeValueAsString(meta);
        } catch (IOException ex) {
        }
        return "{}";
    }
}
