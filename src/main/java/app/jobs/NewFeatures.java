package app.jobs;

/** The pages of the "what's new" screen. */
public class NewFeatures {
    /** A page with a title (string resource). */
    public static class Page {
        public final int title;

        public Page(int title) {
            this.title = title;
        }
    }

    /** A page showing a picture and a text (drawable and string resources). */
    public static class ImagePage extends Page {
        public final int imageRes;
        public final int text;

        public ImagePage(int title, int imageRes, int text) {
            super(title);
            this.imageRes = imageRes;
            this.text = text;
        }
    }
}
