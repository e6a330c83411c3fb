/*
 * Bottom sheet fragment that shows a horizontal list of apps to pick from and reports the tapped
 * entry through an optional listener. onCreateDialog builds the whole dialog: it inflates the
 * layout, wires the RecyclerView to an inner adapter, and sizes the sheet to three eighths of the
 * screen height. It also fills the platform list, choosing it by the device language. The adapter
 * reads that list directly, so it has to be filled before the adapter is first queried, and
 * initPlatformList does this within the same onCreateDialog call. The cancel button is wired in
 * onStart, after onCreateDialog has found it, and hides the sheet through its behavior.
 */
package com.vellenia.followyou.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.vellenia.followyou.R;
import com.vellenia.followyou.model.Platform;
import com.vellenia.followyou.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class PlatformBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * 平台列表
     */
    private RecyclerView mRvPlatform;
    /**
     * 取消按钮
     */
    private TextView mTvCancel;
    /**
     * These are the options shown by the adapter. initPlatformList replaces the whole list, and
     * the adapter reads it by position on bind and on click.
     */
    private List<Platform> mPlatformList;
    private BottomSheetBehavior<ViewGroup> mBottomSheetBehavior;
    private PlatformAdapter mPlatformAdapter;
    private OnPlatformSelectedListener mOnPlatformSelectedListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout is inflated without a parent because setContentView places it into the
        // dialog's sheet container.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_dialog_platform, null, false);
        mRvPlatform = view.findViewById(R.id.rv_platform);
        mTvCancel = view.findViewById(R.id.tv_cancel);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRvPlatform.setLayoutManager(layoutManager);
        mPlatformAdapter = new PlatformAdapter();
        mRvPlatform.setAdapter(mPlatformAdapter);
        dialog.setContentView(view);

        // After setContentView the inflated view sits inside the sheet container, so its parent is
        // the view the bottom sheet behavior is attached to.
        ViewGroup bottomSheet = (ViewGroup) view.getParent();

        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // Integer math divides before multiplying: a 2340px screen gives 2340/8=292, times 3 =
        // 876px.
        mBottomSheetBehavior.setPeekHeight(ScreenUtils.getScreenHeight() / 8 * 3);
        // Hideable is set so the STATE_HIDDEN request from the cancel button can be applied.
        mBottomSheetBehavior.setHideable(true);

        // 获取自定义的顶层布局，并设置其高度
        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();

        // This sets the container itself to the same three-eighths screen height used as the peek
        // height.
        params.height = ScreenUtils.getScreenHeight() / 8 * 3;
        bottomSheet.setLayoutParams(params);

        initPlatformList();
        // Clearing the library container's default background leaves only the inflated layout's
        // own background visible.
        dialog.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet).setBackground(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding goes through the behavior rather than a direct dismiss call.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
    }

    public void setOnPlatformSelectListener(OnPlatformSelectedListener onPlatformSelectedListener) {
        mOnPlatformSelectedListener = onPlatformSelectedListener;
    }


    private void initPlatformList() {
        // The list is picked by the language code of the resource configuration: "zh" gets the
        // five-entry list, and every other language gets the seven-entry list.
        String language = Objects.requireNonNull(getContext()).getResources().getConfiguration().locale.getLanguage();
        Log.d("平台", language + "---" + Locale.getDefault().toString());
        mPlatformList = new ArrayList<>();
        if (language.equals("zh")) {
            mPlatformList.add(new Platform("抖音", "com.ss.android.ugc.aweme", R.drawable.ic_app_douyin));
            mPlatformList.add(new Platform("快手", "com.smile.gifmaker", R.drawable.ic_app_kuaishou));
            mPlatformList.add(new Platform("淘宝", "com.taobao.taobao", R.drawable.ic_app_taobao));

            mPlatformList.add(new Platform("虎牙", "com.duowan.kiwi", R.drawable.ic_app_huya));

            mPlatformList.add(new Platform("斗鱼", "air.tv.douyu.android", R.drawable.ic_app_douyu));
        } else {
            mPlatformList.add(new Platform("Facebook", "com.facebook.katana", R.drawable.ic_app_facebook));
            mPlatformList.add(new Platform("YouTube", "com.google.android.youtube", R.drawable.ic_app_youtube));
            mPlatformList.add(new Platform("TikTok", "com.zhiliaoapp.musically", R.drawable.ic_app_tiktok));
            mPlatformList.add(new Platform("Twitter", "com.twitter.android", R.drawable.ic_app_twitter));
            mPlatformList.add(new Platform("SnapChat", "com.snapchat.android", R.drawable.ic_app_snapchat));
            mPlatformList.add(new Platform("Instagram", "com.instagram.android", R.drawable.ic_app_instagram));
            mPlatformList.add(new Platform("ZOOM", "us.zoom.videomeetings", R.drawable.ic_app_zoom));
        }


    }


    class PlatformAdapter extends RecyclerView.Adapter<PlatformAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_platform, parent, false);

            final ViewHolder viewHolder = new ViewHolder(itemView);
            // Each holder gets one click listener at creation. It reads getAdapterPosition at
            // click time, so a recycled holder still reports the entry it currently shows.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = viewHolder.getAdapterPosition();
                    Platform platform = mPlatformList.get(position);
                    if (mOnPlatformSelectedListener != null) {
                        mOnPlatformSelectedListener.onPlatformSelected(platform);
                    }
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Binding only sets the logo and name; click handling was attached once when the
            // holder was created.
            Platform platform = mPlatformList.get(position);
            holder.ivLogo.setImageResource(platform.getLogoImgId());
            holder.tvName.setText(platform.getPlatformName());
        }

        @Override
        public int getItemCount() {
            return mPlatformList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            View container;
            ImageView ivLogo;
            TextView tvName;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                // The whole item view is the click target, so a tap anywhere in the cell selects
                // it.
                container = itemView;
                ivLogo = itemView.findViewById(R.id.iv_logo);
                tvName = itemView.findViewById(R.id.tv_name);
            }
        }
    }

    public interface OnPlatformSelectedListener {
        void onPlatformSelected(Platform platform);
    }
}
