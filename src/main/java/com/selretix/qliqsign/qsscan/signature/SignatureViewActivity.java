/*
 * Hosts a SignaturePad and three text buttons: cancel, clear and done. The "type" extra only
 * chooses the title: any value other than 1, or no extra at all, shows the signature title. Done
 * asks the pad for a bitmap of the strokes and, only when one exists, stores it in QliqSign's
 * shared tempSignature field before finishing with RESULT_OK. The caller therefore reads the
 * drawing from that field, not from the result intent. Clear only empties the pad and keeps the
 * screen open.
 */
package com.selretix.qliqsign.qsscan.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selretix.qliqsign.QliqSign;
import com.selretix.qliqsign.R;
import com.selretix.qliqsign.qsscan.BaseActivity;

/**
 * Lets the user draw initials ("type" 1) or a signature ("type" 2) with a finger. Done hands the
 * drawing, cropped to its strokes on a transparent background, to the editor through
 * QliqSign.getInstance().tempSignature and returns RESULT_OK; nothing drawn keeps the screen open.
 */
public class SignatureViewActivity extends BaseActivity implements View.OnClickListener {
    private TextView cancelBtn;
    private TextView clearBtn;
    private TextView doneBtn;
    private SignaturePad signaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_view);

        TextView titleView = findViewById(R.id.titleView);
        titleView.setText(getIntent().getIntExtra("type", 2) == 1 ? "Draw Your Initials" : "Draw Your Signature");

        cancelBtn = findViewById(R.id.cancelBtn);
        clearBtn = findViewById(R.id.clearBtn);
        doneBtn = findViewById(R.id.doneBtn);
        cancelBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        doneBtn.setOnClickListener(this);

        // The pad is built in code and added without layout params, so it takes FrameLayout's
        // default of filling the signatureFrame container.
        signaturePad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.signatureFrame)).addView(signaturePad);
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity against the fields filled in onCreate.
        if (v == cancelBtn) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == clearBtn) {
            signaturePad.clear();
        } else if (v == doneBtn) {
            Bitmap signature = signaturePad.getSignatureBitmap();
            // A null bitmap means nothing has been drawn since the last clear. Done then does
            // nothing, and the screen stays open.
            if (signature != null) {
                QliqSign.getInstance().tempSignature = signature;
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /** Draws the finger's strokes. */
    static class SignaturePad extends View {
        /**
         * All strokes since the last clear, kept in one Path; each touch-down starts a new
         * contour. The same path is what onDraw shows and what getSignatureBitmap crops.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The stroke is 4 dp wide, which is 8 px at a density of 2. getSignatureBitmap also
            // uses this width as its margin.
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        void clear() {
            path.reset();
            invalidate();
        }

        /** The strokes on a transparent bitmap just big enough for them, or null when there are none. */
        Bitmap getSignatureBitmap() {
            if (path.isEmpty()) {
                return null;
            }
            RectF bounds = new RectF();
            // computeBounds measures only the path's points, not the painted stroke, so the box is
            // widened next.
            path.computeBounds(bounds, true);
            float margin = paint.getStrokeWidth();
            // A full stroke width on each side covers the half width that round caps and joins
            // reach past the points. With an 8 px stroke, a 100×40 px box becomes 116×56 px.
            bounds.inset(-margin, -margin);
            // A lone tap gives a path 0.1 px wide and 0 px high. The margin keeps both sizes above
            // zero, which createBitmap requires. A new ARGB_8888 bitmap starts fully transparent.
            Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(bounds.width()), (int) Math.ceil(bounds.height()),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Moving the origin to the box's top-left corner places the strokes at the bitmap's
            // own origin instead of at their position on screen.
            canvas.translate(-bounds.left, -bounds.top);
            canvas.drawPath(path, paint);
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    // A tap alone would leave only a moveTo, which Path.isEmpty still counts as
                    // empty. The 0.1 px segment gives the tap a round-capped dot and makes
                    // getSignatureBitmap accept it.
                    path.lineTo(event.getX() + 0.1f, event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    break;
            }
            // Redraws after every event, including ACTION_UP, which adds nothing to the path.
            invalidate();
            return true;
        }
    }
}
