package com.draratec.TGCviewer.accedoDev.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.utils.Tools;
import com.draratec.TGCviewer.accedoDev.utils.UIUtil;

import java.io.File;
import java.io.IOException;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.utils.FileUtils;

/**
 * Shows the downloaded guidebook PDF of a course, one page under the other.
 */
public class PDFViewerActivity extends BaseActivity {

    private static final String COURSE_JSON_KEY = "courseJson";

    private PdfRenderer mRenderer;

    public static Intent newInstance(Context context, Course course) {
        Intent intent = new Intent(context, PDFViewerActivity.class);
        intent.putExtra(COURSE_JSON_KEY, new Gson().toJson(course));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.findViewById(R.id.back_button).setOnClickListener(v -> finish());

        Course course = Course.jsonToItem(getIntent().getStringExtra(COURSE_JSON_KEY));
        TextView title = (TextView) toolbar.findViewById(R.id.text_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            title.setText(Html.fromHtml(course.getTitle(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            title.setText(Html.fromHtml(course.getTitle()));
        }

        // Only a finished download has its file in place.
        Download download = DownloadManagerService.getInstance().getDownloadById(FileUtils.getGuidebookName(course));
        File file = download != null && download.getStatus() == 8 && download.getFileUri() != null ? new File(download.getFileUri()) : null;

        if (file != null && file.isFile()) {
            try {
                // The renderer owns the descriptor from here on and closes it, also when it fails.
                mRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (IOException | RuntimeException ex) {
                // Also a protected or unreadable document, and a platform without the PDF engine.
                com.draratec.TGCviewer.accedoDev.utils.Error.handleException("PDFViewerActivity", ex, this);
            }
        }

        if (mRenderer == null) {
            Tools.showCustomToast(this, getString(R.string.pdf_not_available));
            finish();
            return;
        }

        int pageCount = mRenderer.getPageCount();
        ((TextView) findViewById(R.id.pdf_page_count)).setText(getResources().getQuantityString(R.plurals.pdf_page_count, pageCount, pageCount));

        RecyclerView pages = (RecyclerView) findViewById(R.id.pdf_pages_list);
        pages.setLayoutManager(new LinearLayoutManager(this));
        pages.setAdapter(new PagesAdapter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRenderer != null) {
            mRenderer.close();
        }
    }

    /**
     * Each page is rendered when its row is bound, at the screen width, on a white background.
     */
    private class PagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView pageView = new ImageView(PDFViewerActivity.this);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = (int) UIUtil.dpToPx(PDFViewerActivity.this, 8);
            pageView.setLayoutParams(params);
            pageView.setAdjustViewBounds(true);
            return new RecyclerView.ViewHolder(pageView) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PdfRenderer.Page page = mRenderer.openPage(position);
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = width * page.getHeight() / page.getWidth();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            ((ImageView) holder.itemView).setImageBitmap(bitmap);
        }

        @Override
        public int getItemCount() {
            return mRenderer.getPageCount();
        }
    }
}
