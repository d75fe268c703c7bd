/*
 * Stand-in for PdfViewPager's PDF pager adapter: each page
 * is rendered by PdfRenderer into a bitmap, at the pager's width, and shown in an ImageView.
 */
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

public class PDFPagerAdapter extends BasePDFPagerAdapter {

    public PDFPagerAdapter(Context context, String pdfPath) throws IOException {
        super(context, pdfPath);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page is a plain ImageView with no pinch zoom in this stub, unlike PdfViewPager's
        // adapter, which attaches a PhotoView zoom handler to every page it creates.
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.setBackgroundColor(Color.WHITE);
        if (renderer != null) {
            PdfRenderer.Page pdfPage = renderer.openPage(position);
            // Rendered at the pager's width; before the first layout at twice the PDF's size.
            float scale = container.getWidth() > 0 ? (float) container.getWidth() / pdfPage.getWidth() : 2f;
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(pdfPage.getWidth() * scale)),
                    Math.max(1, Math.round(pdfPage.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfPage.close();
            page.setImageBitmap(bitmap);
        }
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView page = (ImageView) object;
        container.removeView(page);
        Drawable drawable = page.getDrawable();
        page.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable)
            ((BitmapDrawable) drawable).getBitmap().recycle();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
