/*
 * Renders every page of a PDF file, named by a path in an intent extra, into bitmaps stacked in a
 * vertical scrolling layout. Each page is drawn at the display width on a white background. If the
 * file cannot be read or access is denied, a message dialog is shown instead.
 */
package com.ralbelor.clickderm.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.util.ContextUtil;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of the PDF named by the extra "net.sf.andpdf.extra.PDFFILENAME" one under the
 * other, drawn by the platform's PdfRenderer.
 */
public class PDFViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout pages = new LinearLayout(this);
		pages.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(pages);
		setContentView(scroll);

		File file = new File(getIntent().getStringExtra("net.sf.andpdf.extra.PDFFILENAME"));
		setTitle(file.getName());
		int width = getResources().getDisplayMetrics().widthPixels;
		try {
			PdfRenderer renderer = new PdfRenderer(
					ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
			try {
				for (int i = 0; i < renderer.getPageCount(); i++) {
					PdfRenderer.Page page = renderer.openPage(i);
					// The height keeps the page's aspect ratio at the display width. For example,
					// a 612 by 792 page on a 1080-pixel screen gives 1080 * 792 / 612 = 1397. Both
					// max(1, …) calls guard against a zero width or height.
					int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
					Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					bmp.eraseColor(Color.WHITE);
					page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					// Each page is closed before the next is opened, because the renderer allows
					// only one open page at a time.
					page.close();
					ImageView iv = new ImageView(this);
					iv.setAdjustViewBounds(true);
					iv.setImageBitmap(bmp);
					pages.addView(iv);
				}
			} finally {
				renderer.close();
			}
		} catch (IOException e) {
			ContextUtil.popupMessage(this, getString(R.string.PDFViewer_unreadable), e.getLocalizedMessage());
		} catch (SecurityException e) {
			ContextUtil.popupMessage(this, getString(R.string.PDFViewer_unreadable), e.getLocalizedMessage());
		}
	}
}
