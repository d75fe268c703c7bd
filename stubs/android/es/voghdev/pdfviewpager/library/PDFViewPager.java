/*
 * Stand-in for PdfViewPager's es.voghdev.pdfviewpager.library.PDFViewPager (a ViewPager that shows a
 * PDF one page at a time), with the members DocumentViewerActivity calls, under the names it calls
 * them. The pages come from the adapter in the e package.
 */
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class PDFViewPager extends ViewPager {

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a listener for page changes. */
    public void a(ViewPager.OnPageChangeListener listener) {
        addOnPageChangeListener(listener);
    }
}
