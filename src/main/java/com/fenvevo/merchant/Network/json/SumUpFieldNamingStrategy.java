package com.fenvevo.merchant.Network.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import java.lang.reflect.Field;

/** Model fields (mCamelCase or camelCase) map to the backend's snake_case keys. */
class SumUpFieldNamingStrategy implements FieldNamingStrategy {
    @Override
    public String translateName(Field field) {
        String name = field.getName();
        if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
            name = Character.toLowerCase(name.charAt(1)) + name.substring(2);
        }
        StringBuilder out = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isUpperCase(c)) {
                out.append('_').append(Character.toLowerCase(c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
