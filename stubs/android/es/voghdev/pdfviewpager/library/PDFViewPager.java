/*
 * Stand-in for PdfViewPager's es.voghdev.pdfviewpager.library.PDFViewPager (a ViewPager that shows a
 * PDF one page at a time). The pages come from the adapters in the adapter package.
 */
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class PDFViewPager extends ViewPager {

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
