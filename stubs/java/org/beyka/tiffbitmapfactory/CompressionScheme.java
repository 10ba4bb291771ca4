// Stand-in for TiffBitmapFactory's CompressionScheme (not served by any registry): the TIFF
// compression the SDK asks for.
package org.beyka.tiffbitmapfactory;

public enum CompressionScheme {
    /** CCITT Group 4 fax (T.6): bilevel pixels; colour and gray input is thresholded. */
    CCITTFAX4
}
