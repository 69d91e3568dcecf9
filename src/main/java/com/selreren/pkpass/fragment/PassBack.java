/*
 * Shows the back side of a pass: titles and values for the event, the description and the
 * notification. onCreateView picks the pass model by looking in the cache directory for a file
 * named by the "name" intent extra, or takes ViewerScreenActivity.pass when that extra is absent,
 * and then binds the text views. onActivityCreated fills them in afterwards. setUserVisibleHint
 * turns link detection on the description on or off and sets its text again.
 */
package com.selreren.pkpass.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selreren.pkpass.R;
import com.selreren.pkpass.activity.ViewerScreenActivity;
import com.selreren.pkpass.model.FilePassModel;

import java.io.File;

public class PassBack extends Fragment{
    private TextView tvEventTitle, tvEventValue, tvDescriptionTitle, tvDescriptionValue, tvNotificationTitle, tvNotificationValue;
    /**
     * Stays null when no cached file matches the name; setUI then fails on its first call and only
     * logs the exception.
     */
    private FilePassModel file;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pass_back, container, false);
        String name = getActivity().getIntent().getStringExtra("name");

        if (name != null) {
            getPassFromCache(name);
        }else {
            file = ViewerScreenActivity.pass;
        }

        initUI(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views found by initUI are bound by now.
        setUI();
    }

    private void initUI(View view){
        tvEventTitle = (TextView) view.findViewById(R.id.tvEventTitle);
        tvEventValue = (TextView) view.findViewById(R.id.tvEventValue);
        tvDescriptionTitle = (TextView) view.findViewById(R.id.tvDescriptionTitle);
        tvDescriptionValue = (TextView) view.findViewById(R.id.tvDescriptionValue);
        tvNotificationTitle = (TextView) view.findViewById(R.id.tvNotificationTitle);
        tvNotificationValue = (TextView) view.findViewById(R.id.tvNotificationValue);

    }

    private void setUI(){
        try{
        tvEventTitle.setText(file.getBackEventTitle());
        tvEventValue.setText(file.getBackEvent());
        tvDescriptionTitle.setText(file.getBackDescriptionTitle());
        if(file.getBackDescription() != null){
            // Each literal backslash-n pair becomes a real line break, so a stored text `Gate\nB`
            // shows "Gate" and "B" on two lines.
            tvDescriptionValue.setText(file.getBackDescription().replace("\\n", "\n"));
        }
        tvNotificationTitle.setText(file.getBackNotificationTitle());
        tvNotificationValue.setText(file.getBackNotification());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Searches the app cache directory for a file whose name equals the extra exactly, wraps the
     * first match in FilePassModel and stops.
     */
    private void getPassFromCache(String name){
        File dir = getActivity().getCacheDir();
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file1 : files) {
                // The extra is the cached file's name.
                if (name.equals(file1.getName())) {
                    file = new FilePassModel(file1);
                    break;
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        setAutoLink(isVisibleToUser);
    }

    private void setAutoLink(boolean isVisibleToUser){
        // The hint can arrive before onCreateView, while the view is still null; nothing happens
        // then.
        if(tvDescriptionValue != null) {
            if (isVisibleToUser){
                tvDescriptionValue.setAutoLinkMask(Linkify.ALL);
            }else {
                tvDescriptionValue.setAutoLinkMask(0);
            }
            // The text is set again because a changed auto-link mask only applies to text set
            // after it.
            if (file != null && file.getBackDescription() != null) {
                tvDescriptionValue.setText(file.getBackDescription().replace("\\n", "\n"));
            }
        }
    }
}
