/*
 * Lets the user turn video on or off and pick one codec type for each supported codec mime type.
 * The video checkbox writes the VIDEO_ENABLED preference, initialises or releases VideoEngine and
 * notifies VideoCallbacks. Rows come from VideoEngine's supported list: one checkbox and one radio
 * group per mime type, both tagged with the mime name. Choices live in two parallel Prefs2 string
 * lists, loaded in onCreate, applied to the rows, rebuilt from the rows on Back and saved then.
 * initGUI must run first, because it builds the rows and sets videoCodacView.
 */
package com.oblezo.android.pico;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.VideoCodec;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ui.VideoCallbacks;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class VideoSettingsActivity extends BasePicoActivity {
    private static String TAG = "NetworkSettingsActivity";

    /**
     * Holds the codec rows; set by addCodacGUI and showHideCodacView, and read when settings are
     * applied or collected.
     */
    LinearLayout videoCodacView;
    /**
     * Parallel lists: entry i of codacValueList holds the chosen codec type tag for mime name i,
     * or null when nothing is chosen.
     */
    private List<String> codacNameList;
    private List<String> codacValueList;

    public static void setVideoEngineCodacs(){
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_settings);
        initGUI();
        codacNameList = Prefs2.getStringList(Prefs2.PF.VIDEO_SETTINGS_CODAC_NAMES);
        codacValueList = Prefs2.getStringList(Prefs2.PF.VIDEO_SETTINGS_CODAC_VALUES);
        updateUIFromSettingList();

    }

    /**
     * Init the video settings GUI
     */
    private void initGUI() {
        CheckBox videoCb = (CheckBox)findViewById(R.id.enable_video_cb);
        videoCb.setChecked( Prefs2.getBoolean(Prefs2.PF.VIDEO_ENABLED) );
        videoCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs2.setBoolean(Prefs2.PF.VIDEO_ENABLED, isChecked);
                showHideCodacView();
                if( isChecked ){
                    // Turning video on initialises the engine before its codec list is read. The
                    // rows are then rebuilt and the saved choices reapplied, and MVPhoneCommands
                    // is asked to refresh its codec list.
                    VideoEngine.init(AndroidAdapter.getContext(), 1);
                    updateCodacList();
                    updateUIFromSettingList();
                    MVPhoneCommands.updateVideoCodacList();
                } else {
                    VideoEngine.deinit();
                }
                VideoCallbacks.videoStateChanged(isChecked);
            }
        });
        updateCodacList();
        showHideCodacView();
    }

    private void updateCodacList() {
        List<VideoCodec> videoCodecs = null;
        try {
            // If the engine throws, the error is logged and the existing rows are left as they
            // are.
            videoCodecs = VideoEngine.getSupportedCodecList();
            Log.d("test", "videoCodecs.size(): " + videoCodecs.size());
        } catch (Throwable e) {
            Log.e(TAG, "Can't start the Video engine !!!", e);
        }
        if (videoCodecs != null)
            addCodacGUI(videoCodecs);
    }

    private void addCodacGUI(List<VideoCodec> videoCodecs) {
        videoCodacView = (LinearLayout)findViewById(R.id.video_codac_layout);
        // Old rows are cleared so a rebuild after video is re-enabled doesn't duplicate them.
        videoCodacView.removeAllViews();

        // each pass removes every codec of the first remaining mime type, so the index stays at 0
        int j = 0;
        while (j < videoCodecs.size()) {
            VideoCodec videoCodec = videoCodecs.get(j);
            List<VideoCodec> tempVideoCodecs = new ArrayList<VideoCodec>();
            VideoCodec.CODEC_MIME cMime = videoCodec.codecMime;
            // Items are removed from the caller's list as they are grouped, and i steps back so
            // the element shifted into the freed slot is not skipped. For example, [A1, B1, A2]
            // gives row A with A1 and A2 and leaves [B1]; the next pass makes row B and the list
            // ends empty.
            for (int i = 0; i < videoCodecs.size(); i++) {
                VideoCodec innerVideoCodec = videoCodecs.get(i);
                if( cMime == innerVideoCodec.codecMime ){
                    tempVideoCodecs.add(innerVideoCodec);
                    videoCodecs.remove(innerVideoCodec);
                    i--;
                }
            }

            View rowView = addCodacRow(cMime, tempVideoCodecs);
            if( rowView != null )
                videoCodacView.addView(rowView);
        }
    }

    private View addCodacRow(VideoCodec.CODEC_MIME cMime, List<VideoCodec> videoCodecs) {
        View videoCodacRow = null;
        // A null mime or an empty group yields no row, and the caller skips null.
        if( cMime == null || videoCodecs == null || videoCodecs.isEmpty() ){
            return videoCodacRow;
        }

        videoCodacRow = View.inflate(this, R.layout.video_settings_codac_row, null);

        final CheckBox codacCB = (CheckBox) videoCodacRow.findViewById(R.id.codac_cb);
        codacCB.setText(cMime.toString());
        // updateUIFromSettingList looks up saved values by this mime-name tag, and
        // updateSettingListFromUI saves the group's tag as the name.
        codacCB.setTag(cMime.toString());
        codacCB.setTextColor(Color.parseColor(getString(R.color.no_tab_bg_text_color)));

        final RadioGroup codacRG = (RadioGroup)videoCodacRow.findViewById(R.id.codac_settings_radio_group);
        codacRG.setTag(cMime.toString());

        // Radio buttons
        for (int i = 0; i < videoCodecs.size(); i++) {
            VideoCodec videoCodec = videoCodecs.get(i);
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(codecTypeToString(videoCodec));
            // The full codec type string is the value that gets saved and matched on restore; the
            // visible text is the shortened label.
            radioButton.setTag(videoCodec.codecType.toString());
            radioButton.setTextColor(Color.parseColor(getString(R.color.no_tab_bg_text_color)));
            codacRG.addView(radioButton);
        }

        codacCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // updateSettingListFromUI reads the group's enabled flag, not its visibility, to
                // decide whether a choice is saved.
                int visibility = isChecked?View.VISIBLE:View.GONE;
                codacRG.setVisibility(visibility);
                codacRG.setEnabled(isChecked);

            }
        });
        return videoCodacRow;
    }
    private void updateUIFromSettingList(){
        // With no saved lists, both are seeded from the current rows, so each mime with nothing
        // selected gets a null value.
        if( codacNameList == null || codacNameList.isEmpty() || codacValueList == null || codacValueList.isEmpty()  ){
            Log.d(TAG, "the are no saved settings, probably first time in video setting");
            updateSettingListFromUI();
        }

        for (int i = 0; i < videoCodacView.getChildCount(); i++) {
            for (int j = 0; j < ((ViewGroup)videoCodacView.getChildAt(i)).getChildCount(); j++) {
                View childView = ((ViewGroup)videoCodacView.getChildAt(i)).getChildAt(j);
                // A non-empty saved value marks the mime as chosen. Checking the box also runs its
                // listener when the state changes, which shows or hides the group.
                String oldValue = getCodacRowValueFromName( (String)childView.getTag() );
                boolean isoldValueiInit = true;
                if( oldValue == null || oldValue.equals("")){
                    isoldValueiInit = false;
                }

                if( childView instanceof CheckBox ){
                    CheckBox checkBoxView = (CheckBox) childView;
                    checkBoxView.setChecked( isoldValueiInit );
                } else if( childView instanceof RadioGroup  ){
                    RadioGroup radioGroupView = (RadioGroup) childView;
                    radioGroupView.setEnabled(isoldValueiInit);
                    if( isoldValueiInit ){
                        for (int k = 0; k < radioGroupView.getChildCount(); k++) {
                            RadioButton radioButton = (RadioButton)radioGroupView.getChildAt(k);
                            // Checks the button whose tag equals the saved codec type; if none
                            // matches, the group stays enabled with nothing selected.
                            if( ( (String)radioButton.getTag() ).equals( oldValue ) ){
                                radioButton.setChecked(true);
                                break;
                            }
                        }
                    }

                }
            }
        }
    }

    private void updateSettingListFromUI(){
        codacNameList = new ArrayList<String>();
        codacValueList = new ArrayList<String>();
        RadioButton radioSexButton;
        String curValue;
        for (int i = 0; i < videoCodacView.getChildCount(); i++) {
            for (int j = 0; j < ((ViewGroup)videoCodacView.getChildAt(i)).getChildCount(); j++) {
                View childView = ((ViewGroup)videoCodacView.getChildAt(i)).getChildAt(j);
                if( childView instanceof RadioGroup  ){
                    RadioGroup radioGroupView = (RadioGroup) childView;
                    curValue = null;
                    if( radioGroupView.isEnabled() ){
                        // A disabled group, or one with no selected button found, is stored with a
                        // null value.
                        radioSexButton = (RadioButton) videoCodacView.findViewById(radioGroupView.getCheckedRadioButtonId());
                        if( radioSexButton != null)
                            curValue = (String) radioSexButton.getTag();
                    }
                    // Names and values are added together, so the two lists keep the same length
                    // and stay aligned by index.
                    codacNameList.add( (String)radioGroupView.getTag() );
                    codacValueList.add( curValue );
                }
            }
        }
    }
    /**
     * Matches mime names case-insensitively and returns the first match's value, or null when the
     * name is absent.
     */
    private String getCodacRowValueFromName(String codacName){
        String resCodacValueRes = null;
        for (int i = 0; i < codacNameList.size(); i++) {
            if (codacNameList.get(i).toLowerCase().equals( codacName.toLowerCase() )) {
                resCodacValueRes = codacValueList.get(i);
                break;
            }
        }
        return resCodacValueRes;
    }

    private void showHideCodacView(){
        // Also assigns videoCodacView, so the field is set even when no codec list could be read.
        videoCodacView = (LinearLayout)findViewById(R.id.video_codac_layout);
        if( Prefs2.getBoolean(Prefs2.PF.VIDEO_ENABLED) )
            videoCodacView.setVisibility(View.VISIBLE);
        else
            videoCodacView.setVisibility(View.GONE);
    }
    private String codecTypeToString(VideoCodec videoCodec) {
        String resulteCodecTypeString = "";
        try {
            String codecTypeString = videoCodec.codecType.toString();
            // Removes the first occurrence of the mime name, then the first underscore: type "X_Y"
            // with mime "X" gives "Y". Both patterns are regular expressions, and any exception
            // yields an empty label.
            resulteCodecTypeString = codecTypeString.replaceFirst(videoCodec.codecMime.toString(), "").replaceFirst("_", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resulteCodecTypeString;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back collects the current rows and writes both lists before finishing; this is the
            // only place the choices are saved.
            updateSettingListFromUI();
            Prefs2.setStringList(Prefs2.PF.VIDEO_SETTINGS_CODAC_NAMES, codacNameList);
            Prefs2.setStringList(Prefs2.PF.VIDEO_SETTINGS_CODAC_VALUES, codacValueList);
            finish();

        }
        return super.onKeyDown(keyCode, event);
    }

}
