/*
 * Non-cancellable dialog that lists files being copied through a CopyFileAdapter. show() tells the
 * adapter to start copying and dismiss() tells it to remove its callback. When the adapter reports
 * completion, the dialog passes this on to its own CompleteCallback, if one is set, and then
 * dismisses itself.
 */
package com.tortetec;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.candid.aian.R;
import com.tortetec.adapter.CopyFileAdapter;
import com.tortetec.bean.CopyFileInfo;

import java.util.List;

public class CopyDailog extends AlertDialog implements CopyFileAdapter.CompleteCallback {
    private CompleteCallback mCompleteCallback;
    private RecyclerView recyclerView;
    private CopyFileAdapter mListAdapter;


    public CopyDailog(Context context) {
        super(context);

        // Neither the back key nor an outside touch closes it, so it goes away only through
        // dismiss, for example on completion.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // The adapter is made in the constructor, so setData works before the first show and
        // onCreate.
        mListAdapter = new CopyFileAdapter(context);
        mListAdapter.setCompleteCallback(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_copy_list);

        recyclerView = findViewById(R.id.dialog_recycler);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mListAdapter);

    }


    public void setData(List<CopyFileInfo> fileList)
    {
        mListAdapter.setData(fileList);
        mListAdapter.notifyDataSetChanged();
    }



    @Override
    public void show() {
        super.show();
        mListAdapter.startCopy();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        mListAdapter.removeCallback();
    }

    @Override
    public void onCompleteCallback() {
        if(mCompleteCallback != null) {
            mCompleteCallback.onCompleteCallback();
        }
        // Dismissing here also runs the adapter's removeCallback through the dismiss override.
        dismiss();
    }

    public void setCompleteCallback(CompleteCallback completeCallback)
    {
        mCompleteCallback = completeCallback;
    }


    public interface CompleteCallback{
        void onCompleteCallback();
    }

}
