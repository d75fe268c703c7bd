/*
 * Stand-in for PdfViewPager's base pager adapter (es.voghdev.pdfviewpager.library.e.a): it opens a
 * PDF file with android.graphics.pdf.PdfRenderer, counts its pages and closes it. The members keep
 * the names DocumentViewerActivity calls.
 */
package es.voghdev.pdfviewpager.library.e;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.io.IOException;

public abstract class a extends PagerAdapter {
    protected final Context context;
    protected PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;

    public a(Context context, String pdfPath) throws IOException {
        this.context = context;
        descriptor = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
        renderer = new PdfRenderer(descriptor);
    }

    @Override
    public int getCount() {
        return renderer != null ? renderer.getPageCount() : 0;
    }

    /** Number of pages. */
    public int a_5() {
        return getCount();
    }

    /** Closes the document; the adapter shows no pages afterwards. */
    public void b() {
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
