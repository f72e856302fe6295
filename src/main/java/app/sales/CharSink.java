package app.sales;

/** A CharSink accepts one char at a time. */
public interface CharSink { void run(char c); }
