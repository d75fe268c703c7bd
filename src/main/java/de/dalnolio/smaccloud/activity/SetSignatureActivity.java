package de.dalnolio.smaccloud.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.service.FCMMessagingService;

/**
 * The user's signature, drawn with a finger and saved as signature.png in the app's pictures
 * folder (after the storage permission where the system asks for it), and the way to the default
 * CC and BCC addresses.
 */
public class SetSignatureActivity extends Activity implements View.OnClickListener {
    /** The storage permission request; SocialMediaBackupFragment asks with the same code. */
    public static final int PERMISSION_REQUEST_CODE = 124;
    SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_signature);
        applyTheme();
        FCMMessagingService.refreshListener = new FCMMessagingService.RefreshListener() {
            @Override
            public void onRefresh() {
                applyTheme();
            }
        };
    }

    @Override
    protected void initViews() {
        super.initViews();
        parentLayout = findViewById(R.id.parentLayout);
        signatureView = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.layoutSignaturePad)).addView(signatureView);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        findViewById(R.id.buttonClearSignature).setOnClickListener(this);
        findViewById(R.id.buttonSaveSignature).setOnClickListener(this);
        findViewById(R.id.textDefaultCc).setOnClickListener(this);
        findViewById(R.id.textDefaultBcc).setOnClickListener(this);
    }

    public void applyTheme() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.label_signature));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonClearSignature:
                signatureView.clear();
                break;
            case R.id.buttonSaveSignature:
                saveSignature();
                break;
            case R.id.textDefaultCc:
                startActivity(new Intent(context, CcAddressChipLayoutActivity.class));
                break;
            case R.id.textDefaultBcc:
                startActivity(new Intent(context, BccAddressChipLayoutActivity.class));
                break;
        }
    }

    private void saveSignature() {
        if (signatureView.isEmpty()) {
            showMessage(getString(R.string.msg_draw_your_signature));
        } else if (!Helper.hasWriteStoragePermission(context)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        } else {
            Helper.saveBitmapToFile(context, signatureView.getBitmap(), "signature.png");
            showMessage(getString(R.string.msg_signature_saved));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE && Helper.hasWriteStoragePermission(context))
            saveSignature();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A plain pad: every stroke of the finger is added to one path. */
    static class SignatureView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                path.moveTo(event.getX(), event.getY());
            else
                path.lineTo(event.getX(), event.getY());
            invalidate();
            return true;
        }

        boolean isEmpty() {
            return path.isEmpty();
        }

        void clear() {
            path.reset();
            invalidate();
        }

        Bitmap getBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
