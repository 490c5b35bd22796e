package card.reader;

/**
 * A display option the reader can be switched to for accessibility: one of the high contrast
 * themes, or none.
 */
public interface ContrastOption {
}
