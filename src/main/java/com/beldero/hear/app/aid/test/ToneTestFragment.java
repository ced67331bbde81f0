/*
 * Runs one of four hearing tone tests inside a fragment, picked by the "type" argument: 8 a
 * seven-bar gain matcher, 9 a step with no layout, 10 a three-tone choice, and any other value a
 * yes/no tone reply. The fragment owns a TestPlayer, builds its arguments from "extraGain",
 * "adjustHearTestArgs" and the type, and forwards each player event to the current step. The two
 * reply steps also own a ThresholdTest whose events go to handleEngineEvent; its tone events are
 * copied to the player as command 6, and its finish event goes to the activity as a result. Steps
 * reach the fragment only through a weak reference, so after reset or collection each helper does
 * nothing or returns null or the default. Lifecycle callbacks send fixed command codes to the
 * player, and onDestroyView resets player and step once per view.
 */
package com.beldero.hear.app.aid.test;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldero.hear.app.aid.AidConfig;
import com.beldero.hear.app.aid.AidHelper;
import com.beldero.hear.app.aid.base.BaseFragment;
import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.hearingtest.ThresholdTest;
import com.beldero.hear.lib.hearingtest2.TestPlayer;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.TimeUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class ToneTestFragment extends BaseFragment {

    /**
     * Default 11 falls to the default branch of the switch, so a missing "type" argument gives the
     * yes/no step; onCreateView overwrites it with the resolved type, which sendToActivity adds to
     * each result.
     */
    private int toneType = 11;
    /**
     * Created anew in each onCreateView and nulled in onDestroyView; while it is null,
     * sendToEngine answers null, so a command sent without a live view is dropped.
     */
    private TestPlayer testEngine;
    private ToneStepBase step;
    /**
     * Set once teardown starts; the player listener checks it so events that arrive after
     * onDestroyView never reach a reset step.
     */
    private boolean finished;
    /**
     * Callers must accept a null Bundle: it comes back when there is no player, and whenever the
     * player itself returns none.
     */
    private Bundle sendToEngine(int command,Bundle data){
        if(testEngine==null)return null;
        return testEngine.execute(command,data);
    }
    private void sendCommand(int command){
        sendToEngine(command,null);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        finished = false; // a view made again gets a new player and step below

        int type = toneType;
        // Arguments are optional: without them the type stays at the field value, extraGain stays
        // 0, and no adjustment array is forwarded.
        Bundle args = getArguments();
        double extraGain = 0;
        SparseArray<Parcelable> adjustHearTestArgs = null;
        if(args!=null){
            type = args.getInt("type",type);
            extraGain = args.getDouble("extraGain",0D);
            adjustHearTestArgs = args.getSparseParcelableArray("adjustHearTestArgs");
        }
        Bundle testEngineArgs = new Bundle();
        testEngineArgs.putDouble("extraGain",extraGain);
        testEngineArgs.putInt("mode",1);
        if(adjustHearTestArgs!=null)testEngineArgs.putSparseParcelableArray("adjustHearTestArgs",adjustHearTestArgs);
        // The player gets type 1 only for the three-tone test (10); every other type, including
        // the bar and simple steps, maps to 2.
        testEngineArgs.putInt("type",type!=10? 2 :1);

        testEngine = new TestPlayer(getContext(),testEngineArgs);
        // Player events go to the current step's onEngineEvent. This path is separate from the
        // ThresholdTest events that ProgressToneStep sends to handleEngineEvent.
        testEngine.setListener(new ObjectEventCallback() {
            @Override
            public void onEvent(Object source, int what, Bundle data, Object extra) {
                if(finished)return;
                if(step!=null){
                    step.onEngineEvent(what,data);
                }
            }
        });

        // Stored before the switch so the step choice and the later result tagging use the same
        // value; e.g. args type 10 gives a TripleToneStep, and its results are tagged 10.
        toneType = type;
        //8:多频游标, 9:简单, 10:三音, 其它:真假判断
        switch (toneType){
            case 8:
                step = new BarTestStep(this);
                break;
            case 9:
                step = new SimpleToneStep(this);
                break;
            case 10:
                step = new TripleToneStep(this);
                break;
            default:
                step = new TrueFalseToneStep(this);
                break;
        }
        // The returned view comes from the step; SimpleToneStep keeps the base createView, which
        // returns null, so that type has no layout.
        return step.createView(inflater,container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding needs the view inflated above. It always gets a null saved state, so steps
        // rebuild their UI from their initial state.
        if(step!=null)step.bindView(view,null);
    }

    @Override
    public boolean isLoading() {
        // The base result is ignored; the answer depends only on this fragment's state.
        super.isLoading();
        // True only while the view is live and the step says it can advance; only ProgressToneStep
        // overrides canAdvance, so the bar and simple steps always yield false here.
        if(!finished){
            if(step!=null&&step.canAdvance()){
                return true;
            }
        }
        return false;
    }
    @Override
    protected void sendToActivity(Bundle data) {
        // Each non-null result gets the resolved test type under "type" before the base class
        // forwards it; a null bundle passes through unchanged.
        if(data!=null){
            data.putInt("type",toneType);
        }
        super.sendToActivity(data);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Resume sends player commands 5, -3 and -5 in that order through sendCommand, which drops
        // them if no player exists.
        sendCommand(5);
        sendCommand(-3);
        sendCommand(-5);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause sends 4, 1, -4 and -6 in that order; as on resume, nothing is sent while the
        // player is null.
        sendCommand(4);
        sendCommand(1);
        sendCommand(-4);
        sendCommand(-6);
    }

    @Override
    public void onDestroyView() {
        // Teardown runs once per view, and finished also makes the player listener ignore late
        // events.
        if (finished) return;
        finished = true;
        // The player is reset before the step, and both references are then cleared so a later
        // command or event finds nothing to act on.
        if(testEngine!=null)testEngine.reset();
        if(step!=null)step.reset();
        testEngine = null;
        step = null;
        super.onDestroyView();
    }


    //步骤:真假判断
    private static class TrueFalseToneStep extends ProgressToneStep{

        TrueFalseToneStep(ToneTestFragment fragment){
            super(fragment);
        }
        /**
         * This step keeps its own guard because ProgressToneStep.finished is private; it stops
         * clicks and label updates once reset has nulled the buttons.
         */
        private boolean released;
        private View runButton;
        private View posButton;
        private View negButton;
        @Override
        View createView(LayoutInflater inflater, ViewGroup container) {
            super.createView(inflater, container);
            return inflater.inflate(R.layout.layout_test_tone_true_false,container,false);
        }
        @Override
        void bindView(View view, Bundle savedInstanceState) {
            super.bindView(view, savedInstanceState);
            runButton = view.findViewById(R.id.tone_run);
            posButton = view.findViewById(R.id.tone_pos);
            negButton = view.findViewById(R.id.tone_neg);
            // The reply buttons stay hidden until the run button starts the test, so no reply
            // reaches the ThresholdTest before startTone.
            posButton.setVisibility(View.INVISIBLE);
            negButton.setVisibility(View.INVISIBLE);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(released)return;
                    int id = v.getId();
                    if(id==R.id.tone_neg){
                        // A negative reply goes to the ThresholdTest as index 0 and a positive one
                        // as index 1.
                        playTone(0);
                    }
                    if(id==R.id.tone_pos){
                        playTone(1);
                    }
                    if(id==R.id.tone_run){
                        // Starting swaps the run button for the two reply buttons. Because the run
                        // button is then hidden, startTone is reached once per bind.
                        startTone();
                        posButton.setVisibility(View.VISIBLE);
                        negButton.setVisibility(View.VISIBLE);
                        runButton.setVisibility(View.INVISIBLE);
                    }

                }
            };
            runButton.setOnClickListener(onClickListener);
            posButton.setOnClickListener(onClickListener);
            negButton.setOnClickListener(onClickListener);
        }

        @Override
        public void reset() {
            // Runs once: the released flag makes repeat calls return, and the buttons are dropped
            // before ProgressToneStep and ToneStepBase release their own state.
            if(released)return;
            released = true;
            runButton = null;
            posButton = null;
            negButton = null;
            super.reset();
        }

        @Override
        void handleEngineEvent(final int what, final Bundle data) {
            // The super call forwards tones and handles progress and results before the released
            // check. Only the label update is skipped after reset.
            super.handleEngineEvent(what, data);
            if (released) return;
            if (data == null) return;
            // ThresholdTest event 3 carries ear, freq and gain. It is shown through label state 7,
            // the state the three-tone step uses for the player's event 7, and it is posted to the
            // activity through post.
            if (what == 3) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateToneState(7,data);
                    }
                });
            }
        }
    }

    //步骤:三音判断
    private static class TripleToneStep extends ProgressToneStep{

        TripleToneStep(ToneTestFragment toneFragment){
            super(toneFragment);
        }

        /**
         * Set by reset; the posted runnables below check it because they may run after the buttons
         * have been nulled.
         */
        private boolean released;
        private Button tone0Button;
        private View tone1View;
        private View tone2View;
        private View tone3View;
        private Button replayButton;
        @Override
        View createView(LayoutInflater inflater, ViewGroup container) {
            super.createView(inflater, container);
            return inflater.inflate(R.layout.layout_test_tone_triple,container,false);
        }
        @Override
        void bindView(View view, Bundle savedInstanceState) {
            super.bindView(view, savedInstanceState);
            tone0Button = view.findViewById(R.id.tone_0);
            tone1View = view.findViewById(R.id.tone_1);
            tone2View = view.findViewById(R.id.tone_2);
            tone3View = view.findViewById(R.id.tone_3);
            replayButton = view.findViewById(R.id.tone_replay);
            // Before the test starts, only the first button shows, labelled as the start button;
            // the three tone views and replay stay hidden.
            tone0Button.setText(R.string.label_start);
            tone1View.setVisibility(View.INVISIBLE);
            tone2View.setVisibility(View.INVISIBLE);
            tone3View.setVisibility(View.INVISIBLE);
            replayButton.setVisibility(View.INVISIBLE);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if(id==R.id.tone_0){
                        //第一个按钮,既是开始按钮又是第0音
                        if(started){
                            // Once started, this button answers with tone index 0, and the other
                            // three give 1 to 3.
                            playTone(0);
                        }else{
                            // started is set before startTone, so each later tap on this button
                            // counts as a reply, not a restart.
                            started = true;
                            startTone();
                            tone1View.setVisibility(View.VISIBLE);
                            tone2View.setVisibility(View.VISIBLE);
                            tone3View.setVisibility(View.VISIBLE);
                            tone0Button.setText(R.string.test_tone_triple_tone_0);
                        }
                    }
                    if(id==R.id.tone_1){
                        playTone(1);
                    }
                    if(id==R.id.tone_2){
                        playTone(2);
                    }
                    if(id==R.id.tone_3){
                        playTone(3);
                    }
                    if(id==R.id.tone_replay){
                        // Replay only asks the player for command 7; the ThresholdTest is not
                        // told.
                        sendCommand(7);
                    }
                }
            };
            tone0Button.setOnClickListener(onClickListener);
            tone1View.setOnClickListener(onClickListener);
            tone2View.setOnClickListener(onClickListener);
            tone3View.setOnClickListener(onClickListener);
            replayButton.setOnClickListener(onClickListener);
        }

        /**
         * Not cleared by reset; a new step object is built for each view, so each view begins not
         * started.
         */
        private boolean started;

        @Override
        void onEngineEvent(final int what, final Bundle data) {
            // The base call handles player event 2 and reports it to the activity at most once.
            super.onEngineEvent(what, data);

            // Player event 6 switches the label to the reply prompt with no ear shown and reveals
            // replay; event 7 shows ear, frequency and gain and hides replay again.
            if (what == 6) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable may run after reset, when replayButton is null, so it
                        // returns first.
                        if(released)return;
                        updateToneState(what, data);
                        replayButton.setVisibility(View.VISIBLE);//显示"重放"按钮
                    }
                });
            }
            if (what == 7) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if(released)return;
                        updateToneState(what, data);
                        replayButton.setVisibility(View.INVISIBLE);//隐藏"重放"按钮
                    }
                });
            }
        }

        @Override
        public void reset() {
            // Runs once, like the other steps: the views are dropped before the parent reset
            // releases the ThresholdTest and the fragment reference.
            if (released) return;
            released = true;
            tone0Button = null;
            tone1View = null;
            tone2View = null;
            tone3View = null;
            replayButton = null;
            super.reset();
        }
    }
    /**
     * Adds nothing to ToneStepBase: createView returns null, bindView does nothing, and the only
     * player event acted on is event 2, through the one-time report.
     */
    private static class SimpleToneStep extends ToneStepBase {
        SimpleToneStep(ToneTestFragment fragment) {
            super(fragment);
        }
    }

    //步骤:多频音判断
    private static class BarTestStep extends ToneStepBase {
        BarTestStep(ToneTestFragment fragment) {
            super(fragment);
        }

        /**
         * Set by reset so that clicks, drags and view lookups stop once the layout reference is
         * gone.
         */
        private boolean finished;
        /**
         * 1 while matching the left ear and 2 after the first "next" click. It sets the ear sent
         * with each command and which channel gets the volume in updateGain.
         */
        private int ear = 1;
        /**
         * One entry for each confirmed bar across both ears. The list is not cleared when the ear
         * changes, so each saved bundle keeps its own "ear" key to tell them apart.
         */
        private ArrayList<Bundle> results = new ArrayList<>();
        //上一次下发给引擎的数据(调节游标时仅更新gain)
        private Bundle lastCommand;



        /**
         * Walks nested ids from the bound layout, each lookup searching inside the previous hit;
         * e.g. (bar_2, seek) finds the seek bar inside bar_2. Any missing id, an absent layout or
         * a finished step gives null. The cast to T is unchecked, so the caller's assignment
         * decides the type.
         */
        private<T extends View> T findViewByPath(int... path){
            if(finished)return null;
            if(path==null) return null;
            View parent = layoutView;
            if(parent==null)return null;
            for(int id:path){
                parent = parent.findViewById(id);
                if(parent==null)break;
            }
            return BaseUtil.orDefault((T) parent,null);
        }
        private void setBarEnabled(int parentViewId,boolean enabled){
            View view;
            view = findViewByPath(parentViewId);
            if(view==null)return;
            // Disabled bars are drawn at 0.3 alpha, the same dimming bindView gives every bar
            // after the first.
            view.setAlpha(enabled?1.0f:0.3f);
            int[]ids = new int[]{
                R.id.ok,R.id.seek
            };
            // Only the ok button and seek bar inside the bar are toggled; a bar that lacks either
            // one is skipped.
            for(int id : ids){
                view = findViewByPath(parentViewId,id);
                if(view==null)continue;
                view.setEnabled(enabled);
            }
        }
        /**
         * Two buttons reach this method. A bar's ok confirms the current level and moves on; the
         * shared next button either switches to the right ear or saves the whole result.
         */
        private void handleClick(View view){
            if(finished)return;
            if(view==null)return;
            int id = view.getId();
            if(id==R.id.ok){
                //记录该条游标对应的频点及dB
                Object tag = view.getTag();
                // The ok button's plain tag holds its own bar id, set in bindView.
                if(tag instanceof Integer){
                    //不可再响应游标
                    setBarEnabled((int)tag,false);
                    // A copy is saved because updateGain keeps editing lastCommand, and
                    // lastCommand is replaced for the next bar just below.
                    results.add(new Bundle(lastCommand));//保存结果
                }
                // The R.id.next tag holds the following bar's id, or null on the last visible bar.
                tag = view.getTag(R.id.next);
                if(tag instanceof Integer){
                    //激活下一条游标
                    int nextBarId = (int) tag;
                    setBarEnabled(nextBarId,true);
                    // The frequency comes from the next bar's seek tag and the level from its
                    // current position, so a bar left at 40 starts at gain 50.
                    SeekBar seekBar = findViewByPath((int)tag,R.id.seek);
                    if(seekBar==null)return;
                    tag = seekBar.getTag();
                    // A bar with no frequency tag stops the step here.
                    if(!(tag instanceof Integer))return;
                    //频点(单位Hz)
                    int freq = (int) tag;
                    //dB(Progress)
                    int progress = seekBar.getProgress();
                    //转换为gain并保存
                    Bundle arg = new Bundle();
                    arg.putInt("ear",ear);
                    arg.putInt("freq",freq);
                    arg.putDouble("gain",progressToGain(progress));
                    // lastCommand must hold the new bar's data before updateGain runs, because
                    // updateGain writes the gain into it and sends it as command 9.
                    lastCommand = new Bundle(arg);
                    updateGain(progress);
                    sendToEngine(6,arg);
                    //更新上一个绘制命令
                }else{//已经做完该耳所有频点了
                    // No next bar exists here, so this ear is done. The layout's next button is
                    // shown, labelled for checking the result after the right ear or for moving to
                    // the next ear after the left, and the player gets command 4.
                    tag = findViewByPath(R.id.next);

                    if(tag instanceof TextView){
                        //显示"下一步"
                        ((TextView) tag).setVisibility(View.VISIBLE);
                        ((TextView) tag).setText(ear==2?R.string.test_tone_bar_check_result:R.string.test_tone_bar_next_ear);
                    }
                    sendCommand(4);
                }
            }
            // The next button becomes visible only after the last bar of an ear has been
            // confirmed.
            if(id==R.id.next){
                if(ear==2){//如果已是右耳,则保存结果
                    // The result bundle holds action -1, the "noise" argument (0 if absent) and a
                    // copy of all confirmed bars from both ears.
                    Bundle data = obtainBundle(-1);
                    double noise = getArgument("noise",0D);
                    data.putDouble("noise",noise);
                    //结果
                    data.putParcelableArrayList("data",new ArrayList<>(results));
                    saveState(data);
                    return;
                }
                //如果是左耳,则开始右耳匹配
                ear = 2;
                view.setVisibility(View.INVISIBLE);
                View tips = findViewByPath(R.id.tone_text);
                if(tips instanceof TextView){
                    ((TextView) tips).setText(getFormattedString(R.string.test_tone_bar_text,getString(R.string.label_right)));
                }
                // The loop covers all seven ids, including bars that bindView made GONE; only the
                // first one is enabled again.
                final int[] ids = new int[]{
                        R.id.bar_1,R.id.bar_2,R.id.bar_3,R.id.bar_4,R.id.bar_5,R.id.bar_6,R.id.bar_7
                };
                int barId;
                View obj;
                boolean enabled = true;
                // MIN_VALUE marks that no frequency is known yet. The first bar with a seek bar
                // supplies it, which is bar_1 when that bar is present.
                int firstFreq = Integer.MIN_VALUE;
                for(int i=0;i<ids.length;i++){
                    barId = ids[i];
                    setBarEnabled(barId,enabled);
                    enabled = false;//第一条之后的游标禁用


                    //重置游标及按钮状态
                    obj = findViewByPath(barId,R.id.ok);
                    if(obj instanceof Button)((Button) obj).setText(R.string.label_ok);
                    obj = findViewByPath(barId,R.id.seek);
                    SeekBar seekBar = (obj instanceof SeekBar)?(SeekBar) obj : null;
                    if(seekBar!=null){
                        // A setProgress call from code reports fromUser as false, so these resets
                        // send no gain through onBarProgressChanged.
                        seekBar.setProgress(40);
                        if(firstFreq<0){
                            firstFreq = (int)seekBar.getTag();
                        }
                    }
                }


                //从头开始(发送默认频率值)
                Bundle bundle = new Bundle();
                bundle.putInt("ear",ear);
                bundle.putInt("freq",firstFreq);
                bundle.putDouble("gain",progressToGain(40));
                sendToEngine(6,bundle);
                lastCommand = bundle;
                updateGain(40);
                sendCommand(5);
            }
        }
        /**
         * Only user drags on a bar that carries a frequency tag change the gain; setProgress calls
         * from code and untagged seek bars are ignored.
         */
        private void onBarProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
            if(finished)return;
            if(!fromUser)return;
            if(seekBar==null)return;
            Object tag = seekBar.getTag();
            boolean isLinearBar = tag instanceof Integer;
            if(!isLinearBar)return;
            updateGain(progress);
        }



        //Progress(0~80)->Gain(10~90)
        private double progressToGain(int progress){
            // E.g. 40 gives 50 and 80 gives 90, while 85 would be capped at 90; the lower clamp
            // raises any input below 0 to 10.
            progress = Math.min(90,progress+10);
            progress = Math.max(10,progress);
            return progress;
        }
        /**
         * Writes the gain into lastCommand, sends lastCommand to the player as command 9, and
         * reads the float "data" from the reply as the volume.
         */
        private void updateGain(int progress){
            double gain = progressToGain(progress);

            if(lastCommand!=null){
                lastCommand.putDouble("gain",gain);
            }
            final Bundle response = getFragment().sendToEngine(9,lastCommand);
            // Without a reply, the volume stays at 1.
            float volume = 1;
            if(response!=null){
                //音量
                volume = response.getFloat("data");
            }
            float left = 0f;//左耳
            float right = 0f;//右耳
            // Ear 1 gets the volume only on the left, ear 2 only on the right, and any other value
            // on both; e.g. ear 1 with a reply of 0.4 gives left 0.4 and right 0. The pair is sent
            // as command 8.
            if(ear!=2) left = volume;
            if(ear!=1) right = volume;

            Bundle arg = new Bundle();
            arg.putFloat("left",left);
            arg.putFloat("right",right);
            sendToEngine(8,arg);
        }
        /**
         * Root of the bound layout; findViewByPath returns null until bindView sets it and after
         * reset clears it.
         */
        private View layoutView;
        @Override
        View createView(LayoutInflater inflater, ViewGroup container) {
            super.createView(inflater, container);
            return inflater.inflate(R.layout.layout_test_tone_bar,container,false);
        }
        @Override
        void bindView(View view, Bundle savedInstanceState) {
            super.bindView(view, savedInstanceState);
            layoutView = view;
            //开始左耳频点探测
            //一开始只启用第一条游标,“下一步”按钮隐藏
            ((TextView)view.findViewById(R.id.tone_text)).setText(getFormattedString(R.string.test_tone_bar_text,getString(R.string.label_left)));
            // Up to seven bars are used, one for each frequency in this table; bars past its
            // length are removed from the layout.
            final int[]freqs = AidConfig.getFrequencies(4);

            // Starting gain for progress 40, which is 50.
            double defGain = progressToGain(40);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BarTestStep.this.handleClick(v);
                }
            };
            SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    BarTestStep.this.onBarProgressChanged(seekBar,progress,fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };

            View obj;

            //准备"下一步"按钮
            obj = view.findViewById(R.id.next);
            // next stays hidden until the last bar of an ear is confirmed.
            obj.setVisibility(View.INVISIBLE);
            obj.setOnClickListener(onClickListener);

            boolean enabled = true;
            float alpha = 1f;
            final int[] ids = new int[]{
                    R.id.bar_1,R.id.bar_2,R.id.bar_3,R.id.bar_4,R.id.bar_5,R.id.bar_6,R.id.bar_7
            };
            View barView;
            for(int i=0;i<ids.length;i++){
                barView = view.findViewById(ids[i]);
                if(barView==null)continue;
                if(i>=freqs.length){
                    barView.setVisibility(View.GONE);
                    continue;
                }
                // Only the first bar is fully opaque and enabled; alpha and enabled are lowered at
                // the end of the first pass.
                barView.setAlpha(alpha);

                //准备第i条游标的"ok"按钮
                //如果有"下一个"游标,将对应游标记录为"ok"的TAG
                obj = barView.findViewById(R.id.ok);
                if(obj!=null){
                    // The ok button keeps its own bar id as its plain tag so handleClick can
                    // disable the bar it belongs to.
                    obj.setTag(ids[i]);
                    obj.setEnabled(enabled);
                    obj.setOnClickListener(onClickListener);

                    // The next-bar link follows the order of ids. The last shown bar gets null,
                    // so its "ok" click ends the current ear.
                    Integer nextId = (i+1)<Math.min(ids.length,freqs.length)?Integer.valueOf(ids[i+1]):null;
                    obj.setTag(R.id.next,nextId);
                }
                //准备第i条游标的"seekBar",记录频点
                obj = barView.findViewById(R.id.seek);
                if(obj!=null){
                    //记录频点
                    obj.setTag(freqs[i]);
                    ((SeekBar)obj).setMax(80);//实际dB范围(10~90)
                    ((SeekBar)obj).setProgress(40);
                    // The change listener is attached only after setProgress(40), and that call is
                    // not from the user anyway, so setup sends no gain.
                    obj.setEnabled(enabled);
                    ((SeekBar) obj).setOnSeekBarChangeListener(onSeekBarChangeListener);
                }
                //准备第i条游标的"标题文字"
                obj = barView.findViewById(R.id.text);
                if(obj instanceof TextView){
                    ((TextView)obj).setText(AidHelper.formatFrequency(freqs[i]));
                }

                alpha = 0.3f;
                enabled = false;
            }
            // Player command -3 is sent before the first tone command, and command 3 ends the
            // setup once the first gain is set.
            sendCommand(-3);

            //发送默认频率值
            Bundle bundle = new Bundle();
            // The first tone is freqs[0] for ear 1, so the table needs at least one entry.
            bundle.putInt("ear",ear);
            bundle.putInt("freq",freqs[0]);
            bundle.putDouble("gain",defGain);
            sendToEngine(6,bundle);
            // A copy is kept so that updateGain can edit lastCommand without touching the bundle
            // already passed as command 6.
            lastCommand = new Bundle(bundle);
            updateGain(40);

            sendCommand(3);
        }

        @Override
        public void reset() {
            // Runs once. It also sets finished, which stops handleClick, drags and findViewByPath
            // before layoutView is cleared.
            if(finished)return;
            finished = true;
            if(results!=null) results.clear();
            if(lastCommand!=null)lastCommand.clear();
            results = null;
            lastCommand = null;
            layoutView = null;
            super.reset();
        }
    }



    /**
     * Shared by the two reply steps. It owns a ThresholdTest built from the frequency table, shows
     * that test's progress in a radio group, labels the ear and level, and sends the final result
     * to the activity.
     */
    private static abstract class ProgressToneStep extends ToneStepBase{
        private TextView titleText;
        private RadioGroup progressGroup;
        private ImageView earImage;
        private long startTime;
        private boolean finished;
        /**
         * Null after reset; canAdvance checks finished first, so it never reads the null engine.
         */
        private ThresholdTest engine;
        ProgressToneStep(ToneTestFragment fragment) {
            super(fragment);

            ArrayList<Integer> freqs = new ArrayList<>();
            // Frequencies come from the same table the bar step uses, copied into a list so they
            // fit in the Bundle.
            int[] arr = AidConfig.getFrequencies(4);
            for(int i:arr) {
                freqs.add(i);
            }
            Bundle args = fragment.getArguments();
            // The type is read again from the arguments. Without arguments it stays MIN_VALUE,
            // which like any value other than 10 gives mode 5, while 10 gives mode 4.
            int type = Integer.MIN_VALUE;
            if(args!=null){
                type = args.getInt("type",type);
            }


            Bundle config = new Bundle();
            config.putInt("mode",type==10?4:5);
            config.putIntegerArrayList("freq",freqs);

            engine = new ThresholdTest(config);
            // ThresholdTest events go to handleEngineEvent, separately from player events, which
            // reach onEngineEvent.
            engine.setListener(new ObjectEventCallback() {
                @Override
                public void onEvent(Object source, int what, Bundle data, Object extra) {
                    handleEngineEvent(what, data);
                }
            });

        }
        @Override
        void bindView(View view, Bundle savedInstanceState) {
            super.bindView(view, savedInstanceState);
            titleText = view.findViewById(R.id.tone_text);
            earImage = view.findViewById(R.id.tone_image);
            progressGroup = view.findViewById(R.id.tone_progress);
        }

        @Override
        boolean canAdvance() {
            super.canAdvance();
            // True while the step is not reset and engine.stepBack() returns 0 or more; the
            // fragment reports this through isLoading.
            return !finished&&engine.stepBack()>-1;
        }

        @Override
        public void reset() {
            // Runs once: it resets the ThresholdTest before dropping it and the views, then clears
            // the fragment reference in ToneStepBase.
            if(finished)return;
            finished = true;
            if(engine!=null)engine.reset();
            engine = null;
            progressGroup = null;
            titleText = null;
            earImage = null;
            super.reset();
        }
        /**
         * Two label states. 7 reads ear, freq and gain from data and shows the matching ear image
         * and text; e.g. ear 2, freq 1000 and gain 42.7 give the right-ear text with "1000" and
         * "42". 6 shows the no-ear image and the reply prompt. Views missing from the layout are
         * skipped.
         */
        void updateToneState(int what,Bundle data){
            if(finished)return;
            //哪只耳朵:频点是多少:当前分贝
            if (what == 7) {
                final int ear = data.getInt("ear");
                final int freq = data.getInt("freq");
                final int gain = (int)data.getDouble("gain");
                if(earImage!=null)earImage.setImageResource(ear == 2?R.drawable.ic_test_ear_right:R.drawable.ic_test_ear_left);
                if(titleText!=null)titleText.setText(String.format(Locale.US,
                        getString(ear==2?
                                R.string.test_tone_playing_right:
                                R.string.test_tone_playing_left),
                        String.valueOf(freq),
                        String.valueOf(gain)
                ));
            }
            if (what == 6) {
                if(earImage!=null)earImage.setImageResource(R.drawable.ic_test_ear_none);
                if(titleText!=null)titleText.setText(R.string.test_tone_triple_reply);
            }
        }

        /**
         * Starts the ThresholdTest, records the start time used for spendTime, then sends command
         * 3 to the player; it does nothing after reset.
         */
        void startTone(){
            if(finished)return;
            if(engine==null)return;
            engine.start();
            startTime = TimeUtil.currentMillis();
            sendToEngine(3,null);
        }
        /**
         * Passes the reply index to the ThresholdTest; it is ignored after reset.
         */
        void playTone(int index){
            if(finished)return;
            if(engine!=null)engine.onReply(index);
        }
        void handleEngineEvent(int what,Bundle data){
            if (what == 3) {
                // Event 3 is copied to the player as command 6, so the player gets a Bundle that
                // the ThresholdTest does not share.
                sendToEngine(6,new Bundle(data));
            }
            if(what==2){
                if(progressGroup==null) return;
                // Event 2 carries a 0-based index; a missing or negative index is ignored. The
                // radio button id is looked up by name, e.g. index 2 becomes "tone_progress_3",
                // and an unknown name gives 0 and is skipped.
                int index = data.getInt("index",Integer.MIN_VALUE);
                //时间序号(从0开始)
                if(index<0)return;
                ++index;
                //对应RadioGroup_id
                String str = "tone_progress_"+index;
                final int id = findViewIdByName(str);
                if(id==0)return;

                post(new Runnable() {
                    @Override
                    public void run() {
                        if(finished)return;
                        // Clearing before checking leaves only the current step's button checked.
                        progressGroup.clearCheck();
                        progressGroup.check(id);
                    }
                });
            }
            if (what == 4) {
                // Event 4 ends the test: the result bundle gets action -1, the "noise" argument,
                // the elapsed time and the event's "data" list.
                Bundle bundle = obtainBundle(-1);
                double noise = getArgument("noise",0D);
                bundle.putDouble("noise",noise);
                // Elapsed milliseconds since startTone, or 0 if it never ran; e.g. a start at 1000
                // and a finish at 6500 give 5500.
                bundle.putLong("spendTime",startTime>0?TimeUtil.currentMillis()-startTime:0);

                ArrayList<Bundle> bundleArrayList = data.getParcelableArrayList("data");
                bundle.putParcelableArrayList("data",bundleArrayList);
                saveState(bundle);
            }
        }
    }


    /**
     * Base for all steps. It holds the fragment only weakly and routes each call that needs it
     * through getFragment, so after reset or collection sends return null, strings return null,
     * arguments return their defaults, and posts and saves are skipped.
     */
    private static abstract class ToneStepBase implements Resettable{
        private WeakReference<ToneTestFragment> fragmentRef;
        private boolean destroyed;
        ToneStepBase(ToneTestFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
        ToneTestFragment getFragment(){
            // Null once reset has run, even if the fragment still exists.
            return destroyed||fragmentRef==null?null:fragmentRef.get();
        }
        <T> T getArgument(String key, T defaultValue){
            ToneTestFragment fragment = getFragment();
            if(fragment==null)return defaultValue;
            Bundle args = fragment.getArguments();
            if(args == null)return defaultValue;
            // The stored value is cast to the default's type without a check, so the default must
            // match what is stored under the key, e.g. a double for "noise".
            return BaseUtil.orDefault((T)args.get(key),defaultValue);
        }
        Bundle sendToEngine(int command,Bundle data){
            ToneTestFragment fragment = getFragment();
            return fragment == null?null:fragment.sendToEngine(command,data);
        }
        /**
         * Resolves a view id from its resource name in the app package; 0 means not found or no
         * context.
         */
        int findViewIdByName(String name){
            ToneTestFragment fragment = getFragment();
            if(fragment==null) return 0;
            Context context = fragment.getContext();
            if(context == null) return 0;
            return fragment.getResources().getIdentifier(name, "id", context.getPackageName());
        }
        /**
         * The default is no layout; steps that have a screen override this.
         */
        View createView(LayoutInflater inflater, ViewGroup viewGroup){
            return null;
        }
        String getString(int id){
            ToneTestFragment fragment = getFragment();
            return fragment == null?null:fragment.getString(id);
        }
        String getFormattedString(int id,Object... args){
            ToneTestFragment fragment = getFragment();
            return fragment == null?null:fragment.getString(id,args);
        }
        /**
         * Results go through the fragment's sendToActivity, so a non-null result also gets the
         * "type" key.
         */
        void saveState(Bundle bundle){
            ToneTestFragment fragment = getFragment();
            if(fragment!=null)fragment.sendToActivity(bundle);
        }
        void bindView(View view,Bundle savedInstanceState){

        }
        /**
         * Runs the task through the fragment's runOnActivity; the task is dropped when the
         * fragment is gone.
         */
        void post(Runnable runnable){
            ToneTestFragment fragment = getFragment();
            if(fragment!=null)fragment.runOnActivity(runnable);
        }
        Bundle obtainBundle(int action){
            ToneTestFragment fragment = getFragment();
            return fragment==null?null:fragment.createActionBundle(action);
        }
        void onEngineEvent(int eventType, Bundle data){
            // Player event 2 is reported once per step as an action-1 bundle; later events 2 are
            // ignored.
            if (eventType == 2) {
                if(reported)return;
                reported = true;
                saveState(obtainBundle(1));
            }
        }
        boolean reported;
        /**
         * Only ProgressToneStep overrides this to say it can advance.
         */
        boolean canAdvance(){
            return false;
        }
        Bundle sendCommand(int command){
            return sendToEngine(command,null);
        }

        @Override
        public void reset() {
            // Repeat calls return at once; clearing the reference makes getFragment return null
            // from then on.
            if(destroyed)return;
            destroyed = true;
            if(fragmentRef!=null)fragmentRef.clear();
            fragmentRef = null;
        }
    }
}
