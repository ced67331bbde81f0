/*
 * Shows a finished hearing test's result, either as a photo with text or as a chart of tone
 * results with age and gender inputs. User actions go back to the hosting activity as action
 * bundles. The fragment picks a holder from the "type" argument in onCreateView, lets it inflate
 * its layout, binds it in onViewCreated and resets it in onDestroyView. Holders reach the fragment
 * only through a weak reference, so after reset every send or post does nothing. Saving a tone
 * result can first upload an audiogram built from the sorted result bundles plus age, gender,
 * noise and test duration, and reports the save only after the reply.
 */
package com.beldero.hear.app.aid.test;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beldero.hear.app.aid.AidConfig;
import com.beldero.hear.app.aid.base.BaseFragment;
import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.callback.BundleCallback;
import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.request.AudiogramUploadRequest;
import com.beldero.hear.lib.util.ArrayParser;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.BitmapLoader;
import com.beldero.hear.lib.util.FittingCalculator;
import com.beldero.hear.lib.view.audio.chart.ChartView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

// 测试结果页面
public final class TestResultFragment extends BaseFragment {

    /**
     * Created for each view in onCreateView and nulled in onDestroyView, so it is null outside the
     * view's lifetime.
     */
    private ResultHolder resultHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments or a missing "type" key fall back to 11, which selects the tone
        // holder; only type 7 selects the photo holder.
        int resultType = args == null ? 11 : args.getInt("type", 11);
        resultHolder = resultType == 7 ? new PhotoResultHolder(this) : new ToneResultHolder(this);
        return resultHolder.createView(inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ResultHolder resultHolder = this.resultHolder;
        if (resultHolder != null) {
            // Binding needs the view inflated by this same holder's createView, since it looks up
            // that layout's ids.
            resultHolder.bindViews(view, getArguments());
        }
    }

    @Override
    public void onDestroyView() {
        // Reset frees the chart, results, bitmap and fragment reference; nulling the field lets a
        // later onCreateView build a fresh holder.
        if (resultHolder != null) {
            resultHolder.reset();
        }
        resultHolder = null;
        super.onDestroyView();
    }

    /**
     * Photo variant: shows a text and an image loaded from the "image" path argument, and its
     * explain button sends action 3.
     */
    private static class PhotoResultHolder extends ResultHolder {

        private ImageView image;

        private boolean destroyed;

        PhotoResultHolder(TestResultFragment fragment) {
            super(fragment);
        }

        /**
         * Does nothing when the image view is not bound, the path is empty or the loader returns
         * null; the path tag marks that this holder set the bitmap, which reset relies on.
         */
        private void loadImage(String path) {
            if (image == null) return;
            if (TextUtils.isEmpty(path)) return;
            Bitmap bitmap = BitmapLoader.load(path, 1);
            if (bitmap == null) return;
            image.setImageBitmap(bitmap);
            image.setTag(path);
        }

        @Override
        View createView(LayoutInflater inflater, ViewGroup container) {
            super.createView(inflater, container);
            return inflater.inflate(R.layout.layout_test_result_photo, container, false);
        }

        @Override
        void bindViews(View view, Bundle args) {
            super.bindViews(view, args);
            if (view == null) return;
            // The explain listener is set before the argument check, so the button works even when
            // no arguments were passed.
            view.findViewById(R.id.result_explain).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.result_explain) {
                        sendResult(buildBundle(3));
                    }
                }
            });
            if (args == null) return;
            TextView text = view.findViewById(R.id.result_text);
            text.setText(args.getString("text"));
            image = view.findViewById(R.id.result_image);
            loadImage(args.getString("image"));
        }

        @Override
        public void reset() {
            // The flag makes reset run once; a second call would otherwise touch an already
            // cleared image.
            if (destroyed) return;
            destroyed = true;
            // Only an image tagged with a String path holds a bitmap from loadImage; it is
            // detached from the view before recycle so the view never draws a recycled bitmap.
            if (image != null && image.getTag() instanceof String) {
                Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                image.setImageBitmap(null);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            image = null;
            super.reset();
        }
    }

    /**
     * Tone variant: adds age and gender inputs, and on save may upload an audiogram before
     * reporting the save.
     */
    private static class ToneResultHolder extends ResultHolder {

        private EditText ageInput;
        private RadioGroup genderGroup;

        private boolean destroyed;

        ToneResultHolder(TestResultFragment fragment) {
            super(fragment);
        }

        @Override
        View createView(LayoutInflater inflater, ViewGroup container) {
            super.createView(inflater, container);
            return inflater.inflate(R.layout.layout_test_result_tone, container, false);
        }

        @Override
        void bindViews(View view, Bundle args) {
            super.bindViews(view, args);
            if (view == null) return;
            ageInput = view.findViewById(R.id.result_age);
            genderGroup = view.findViewById(R.id.result_gender);
            // The filter strips every '.' from inserted text so the age stays a whole number, e.g.
            // typing "3.5" yields "35".
            ageInput.setFilters(new InputFilter[]{
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            return source == null ? null : source.toString().replace(".", "");
                        }
                    }
            });
        }

        @Override
        public void reset() {
            if (destroyed) return;
            // The upload callback also reads this flag, so replies arriving after reset are
            // dropped.
            destroyed = true;
            ageInput = null;
            genderGroup = null;
            super.reset();
        }

        /**
         * Falls back to a plain save (action 1) when the fragment is gone, there are no results,
         * the network is down, the age is not a number or no gender is chosen; otherwise it sends
         * action 4, starts the upload and saves only when the reply arrives.
         */
        @Override
        void onSave() {
            final ArrayList<Bundle> data = getResults();
            final TestResultFragment fragment = getFragment();
            if (fragment == null || data == null) {
                super.onSave();
                return;
            }
            Context context = fragment.getContext();
            if (!BaseUtil.isNetworkAvailable(context)) {
                super.onSave();
                return;
            }
            // RadioGroup returns -1 when no button is checked.
            int gender = genderGroup.getCheckedRadioButtonId();
            // Integer.MIN_VALUE marks empty or unparsable age text.
            int age = ArrayParser.parseIntOr(ageInput.getText().toString().trim(), Integer.MIN_VALUE);
            if (age == Integer.MIN_VALUE || gender == -1) {
                super.onSave();
                return;
            }
            final AudiogramUploadRequest uploadRequest = new AudiogramUploadRequest();
            uploadRequest.setListener(new BundleCallback() {
                @Override
                public void onValue(Bundle value) {
                    if (destroyed) return;
                    if (value == null) return;
                    // Only a reply carrying action -7 completes the save; any other reply is
                    // ignored and the save waits.
                    if (-7 != value.getInt("action")) return;
                    Log.d("ToneImpl", "upload to server httpCode=" + value.getInt("httpCode"));
                    Log.d("ToneImpl", "upload to server replyData=" + value.getString("data"));
                    // The follow-up goes through postToFragment, so it is skipped once the holder
                    // has been released.
                    postToFragment(new Runnable() {
                        @Override
                        public void run() {
                            sendResult(buildBundle(5));
                            uploadRequest.reset();
                            // Calls the base onSave to send action 1 with the results without
                            // re-entering this upload path.
                            ToneResultHolder.super.onSave();
                        }
                    });
                }
            });
            Bundle args = fragment.getArguments();
            double noise = 0D;
            int spendTime = 0;
            if (args != null) {
                noise = args.getDouble("noise");
                // The duration is divided by 1000 with truncation, e.g. 95500 becomes 95.
                spendTime = (int) (args.getLong("spendTime") / 1000L);
            }
            ArrayList<Bundle> leftEars = new ArrayList<>();
            ArrayList<Bundle> rightEars = new ArrayList<>();
            for (Bundle bundle : data) {
                if (bundle == null) continue;
                // Ear 2 goes right; any other value, including a missing key read as 0, goes left.
                if (bundle.getInt("ear") == 2) {
                    rightEars.add(bundle);
                } else {
                    leftEars.add(bundle);
                }
            }
            Bundle audiogramArgs = new Bundle();
            audiogramArgs.putInt("Age", age);
            audiogramArgs.putDouble("Noise", noise);
            audiogramArgs.putInt("AudiogramVer", 3);
            audiogramArgs.putInt("SpendTime", spendTime);
            audiogramArgs.putBoolean("IsAddRecord", true);
            audiogramArgs.putString("VendorCode", AidConfig.getDeviceProfileId());
            audiogramArgs.putParcelableArrayList("LeftEar", leftEars);
            // With no right-ear entries the left-ear list is sent for both ears.
            audiogramArgs.putParcelableArrayList("RightEar", rightEars.isEmpty() ? leftEars : rightEars);
            // Any checked button other than result_male maps to 1.
            audiogramArgs.putInt("Gender", gender == R.id.result_male ? 0 : 1);
            String audiogramJson = AudiogramUploadRequest.buildAudiogramJson(audiogramArgs);
            // Action 4 is reported before the request starts, and action 5 follows once the reply
            // comes.
            sendResult(buildBundle(4));
            Bundle requestArgs = new Bundle();
            requestArgs.putString("data", audiogramJson);
            uploadRequest.handle(4, requestArgs);
        }
    }

    /**
     * Shared base: holds the fragment reference, the sorted results and the chart, wires save and
     * retake, and builds action bundles.
     */
    private abstract static class ResultHolder implements Resettable {

        /**
         * Weak, so the holder does not keep the fragment reachable; getFragment returns null once
         * it is collected or released.
         */
        private WeakReference<TestResultFragment> fragment;
        private ArrayList<Bundle> results;
        private ChartView chart;
        /**
         * Stays Integer.MIN_VALUE when the fragment has no arguments, unlike the fragment's
         * default of 11, and is copied into every action bundle.
         */
        int resultType = Integer.MIN_VALUE;
        private boolean released;

        ResultHolder(TestResultFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
            Bundle args = fragment.getArguments();
            if (args != null) {
                resultType = args.getInt("type", resultType);
            }
        }

        /**
         * Returns null when the fragment is gone or gives no bundle; only action 1 carries the
         * results, as a new list so reset clearing results does not empty what was sent.
         */
        Bundle buildBundle(int action) {
            TestResultFragment fragment = getFragment();
            if (fragment == null) return null;
            Bundle bundle = fragment.createActionBundle(action);
            if (bundle == null) return null;
            bundle.putInt("type", resultType);
            if (action == 1) {
                bundle.putParcelableArrayList("data", results != null ? new ArrayList<>(results) : null);
            }
            return bundle;
        }

        View createView(LayoutInflater inflater, ViewGroup container) {
            return null;
        }

        ArrayList<Bundle> getResults() {
            return results;
        }

        void sendResult(Bundle bundle) {
            TestResultFragment fragment = getFragment();
            if (fragment != null) {
                fragment.sendToActivity(bundle);
            }
        }

        void bindViews(View view, Bundle args) {
            if (view == null) return;
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int viewId = v.getId();
                    // The two id checks are independent; a view matches at most one of them.
                    if (viewId == R.id.save) {
                        onSave();
                    }
                    if (viewId == R.id.retake) {
                        onRetake();
                    }
                }
            };
            View saveView = view.findViewById(R.id.save);
            if (saveView != null) {
                saveView.setOnClickListener(clickListener);
            }
            View retakeView = view.findViewById(R.id.retake);
            if (retakeView != null) {
                retakeView.setOnClickListener(clickListener);
            }
            if (args == null) return;
            // Empty or missing data leaves results null, so a later save sends null data and no
            // chart is drawn.
            ArrayList<Bundle> data = FittingCalculator.sortBundles(args.getParcelableArrayList("data"));
            if (data == null || data.isEmpty()) return;
            results = data;
            chart = view.findViewById(R.id.result);
            if (chart == null) return;
            // Axis labels are the distinct frequencies in sorted-data order, padded by a null at
            // each end, e.g. freqs 500, 1000, 500 give [null, 500.0, 1000.0, null].
            ArrayList<Double> scales = new ArrayList<>();
            scales.add(null);
            boolean hasBoth = false;
            for (Bundle bundle : data) {
                if (bundle == null) continue;
                double freq = bundle.getInt("freq");
                if (!scales.contains(freq)) {
                    scales.add(freq);
                }
                // Any right-ear entry (ear 2) sets hasBoth; the ear hint is shown only for
                // non-photo results that have one.
                if (bundle.getInt("ear", Integer.MIN_VALUE) == 2) {
                    hasBoth = true;
                }
            }
            scales.add(null);
            chart.setScaleX(scales);
            chart.setRange(-10, 110, 5);
            chart.setData(data);
            chart.setTouch(false);
            chart.setHintLevel(false);
            chart.setHintEar(resultType != 7 && hasBoth);
            // Photo results (type 7) use chart mode 1, all others mode 0.
            chart.setMode(resultType == 7 ? 1 : 0);
            TestResultFragment fragment = getFragment();
            Resources resources = fragment == null ? null : fragment.getResources();
            if (resources != null) {
                chart.setLevelColor(resources.getIntArray(R.array.test_result_chart_view_level_colors));
            }
        }

        /**
         * Drops the task after release, when it is null or when the fragment is gone.
         */
        void postToFragment(Runnable task) {
            if (released) return;
            if (task == null) return;
            TestResultFragment fragment = getFragment();
            if (fragment != null) {
                fragment.runOnActivity(task);
            }
        }

        TestResultFragment getFragment() {
            // Released or cleared state yields null, so callers such as sendResult quietly do
            // nothing.
            WeakReference<TestResultFragment> reference = released || fragment == null ? null : fragment;
            return reference == null ? null : reference.get();
        }

        /**
         * Runs once; results are cleared in place and the chart reset before all three references
         * are nulled.
         */
        @Override
        public void reset() {
            if (released) return;
            released = true;
            if (results != null) {
                results.clear();
            }
            if (fragment != null) {
                fragment.clear();
            }
            if (chart != null) {
                chart.reset();
            }
            results = null;
            fragment = null;
            chart = null;
        }

        /**
         * Plain save: action 1 with a copy of the results.
         */
        void onSave() {
            sendResult(buildBundle(1));
        }

        /**
         * Retake: action 2 without results.
         */
        void onRetake() {
            sendResult(buildBundle(2));
        }
    }
}
