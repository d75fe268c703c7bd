/*
 * Stand-in for PdfViewPager's base pager adapter: it opens a PDF file with
 * android.graphics.pdf.PdfRenderer, counts its pages and closes it.
 */
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.io.IOException;

public abstract class BasePDFPagerAdapter extends PagerAdapter {
    protected final Context context;
    protected PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;

    public BasePDFPagerAdapter(Context context, String pdfPath) throws IOException {
        this.context = context;
        descriptor = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
        renderer = new PdfRenderer(descriptor);
    }

    @Override
    public int getCount() {
        return renderer != null ? renderer.getPageCount() : 0;
    }

    /** Closes the document; the adapter shows no pages afterwards. */
    public void close() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        try {
            if (descriptor != null)
                descriptor.close();
        } catch (IOException ignored) {
        }
        descriptor = null;
        notifyDataSetChanged();
    }
}
