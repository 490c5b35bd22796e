package com.cyridor.common.data.config.tags;

/** A tag's colours: its text and its container, as colour strings such as "#C2FFC2". */
public class CustomTagDisplayStyle {
    public Container container;
    public Text text;

    public static class Container {
        public String color;
    }

    public static class Text {
        public String color;
    }
}
