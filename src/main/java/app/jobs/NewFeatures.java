package app.jobs;

/**
 * The pages of the "What's new" screen.
 */
public class NewFeatures {
    public static class Page {
        public final int title;

        public Page(int title) {
            this.title = title;
        }
    }

    /** A page with an image and a text under the title (string and drawable resources). */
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
