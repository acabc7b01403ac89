package com.draratec.TGCviewer.accedoDev.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.novoda.downloadmanager.lib.DownloadManager;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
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
 * Shows the downloaded guidebook PDF of a course, one page under the other, rendered by PdfBox
 * (which needs no platform PDF engine).
 */
public class PDFViewerActivity extends BaseActivity {

    private static final String COURSE_JSON_KEY = "courseJson";

    private PDDocument mDocument;
    private PDFRenderer mRenderer;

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
        File file = download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL && download.getFileUri() != null ? new File(download.getFileUri()) : null;

        if (file != null && file.isFile()) {
            try {
                // PdfBox reads its fonts and cmaps from the app's assets.
                PDFBoxResourceLoader.init(getApplicationContext());
                mDocument = PDDocument.load(file);
                mRenderer = new PDFRenderer(mDocument);
            } catch (IOException | RuntimeException ex) {
                // Also a protected or unreadable document.
                com.draratec.TGCviewer.accedoDev.utils.Error.handleException("PDFViewerActivity", ex, this);
            }
        }

        if (mRenderer == null) {
            Tools.showCustomToast(this, getString(R.string.pdf_not_available));
            finish();
            return;
        }

        int pageCount = mDocument.getNumberOfPages();
        ((TextView) findViewById(R.id.pdf_page_count)).setText(getResources().getQuantityString(R.plurals.pdf_page_count, pageCount, pageCount));

        RecyclerView pages = (RecyclerView) findViewById(R.id.pdf_pages_list);
        pages.setLayoutManager(new LinearLayoutManager(this));
        pages.setAdapter(new PagesAdapter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException ex) {
                com.draratec.TGCviewer.accedoDev.utils.Error.handleException("PDFViewerActivity", ex, this);
            }
        }
    }

    /**
     * Each page is rendered when its row is bound, at the screen width.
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
            float scale = getResources().getDisplayMetrics().widthPixels / mDocument.getPage(position).getMediaBox().getWidth();
            try {
                ((ImageView) holder.itemView).setImageBitmap(mRenderer.renderImage(position, scale, ImageType.RGB));
            } catch (IOException ex) {
                com.draratec.TGCviewer.accedoDev.utils.Error.handleException("PDFViewerActivity", ex, PDFViewerActivity.this);
            }
        }

        @Override
        public int getItemCount() {
            return mDocument.getNumberOfPages();
        }
    }
}
