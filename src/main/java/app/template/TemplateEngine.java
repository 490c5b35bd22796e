package app.template;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a text template (a receipt template from the server): each {{key}} is replaced by what the
 * lookup gives for key (dotted keys name nested values); a key whose lookup fails is left empty.
 */
public class TemplateEngine {
    /** Gives the value of one template key. */
    public interface ValueLookup {
        Object get(String key) throws Exception;
    }

    /** A template ready to render. */
    public static class Template {
        private static final Pattern KEY = Pattern.compile("\\{\\{\\s*([^}\\s]+)\\s*\\}\\}");
        private final String body;

        Template(String body) {
            this.body = body;
        }

        public String render(ValueLookup lookup) {
            Matcher m = KEY.matcher(body);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                Object value;
                try {
                    value = lookup.get(m.group(1));
                } catch (Exception e) {
                    value = null;
                }
                m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value.toString() : ""));
            }
            m.appendTail(out);
            return out.toString();
        }
    }

    public static TemplateEngine create() {
        return new TemplateEngine();
    }

    public Template compile(String body) {
        return new Template(body);
    }
}
