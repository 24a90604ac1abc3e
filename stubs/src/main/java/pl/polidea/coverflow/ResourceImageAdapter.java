package pl.polidea.coverflow;

/**
 * Replacement for the cover-flow library's resource adapter (the library is not served here): the
 * app only takes its simple name for a log tag.
 */
public class ResourceImageAdapter {
}
