/*
 * Binds a list of PkgInfo records to RecyclerView rows that show app name, package name, code and
 * data sizes, a multiple flagged against a threshold, a system or user label and an icon.
 * Thresholds and the data-size warning flag are read from PreferenceHelper once, in the
 * constructor, so later preference changes apply only to a new adapter. Each row's holder keeps
 * the position it was last bound to, and its click and long-click handlers use it to index
 * pkgInfos to open app settings, launch, uninstall or open the market page. Icons come from an
 * LruCache keyed by position. On a miss, the icon is loaded on a single background thread, posted
 * back through iconHandler, and applied only if the ImageView's tag still matches that position.
 */
package com.mh.appclean.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.mh.appclean.GetInfo.PkgInfo;
import com.mh.appclean.GetInfo.SizeFormatter;
import com.mh.appclean.PreferenceHelper;
import com.mh.appclean.R;
import com.mh.appclean.Ui.BarScaleCalculator;
import com.mh.appclean.Ui.LinearLayoutColorBar;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AllPackageAdapter extends RecyclerView.Adapter{
    private ArrayList<PkgInfo> pkgInfos;
    private Context mContext;
    private SizeFormatter sizeFormatter = new SizeFormatter();
    /**
     * A single-thread executor, so icon loads run one at a time in the order rows were bound.
     */
    private ExecutorService executor;
    /**
     * Keyed by list position rather than package name, and holds at most 20 entries, since the
     * default LruCache size counts entries.
     */
    private LruCache<Integer, Drawable> iconCache;
    private PackageManager packageManager;
    private BarScaleCalculator calculator = new BarScaleCalculator();
    private PreferenceHelper preferences;
    private boolean showDataSizeWarning;
    /**
     * The 1.0 default is always overwritten in the constructor from the multiple-warning
     * preference.
     */
    private double ratioThreshold = 1.0d;
    /**
     * Kept in bytes so it can be compared directly with PkgInfo.getDataSize().
     */
    private double sizeWarningThreshold;
    private File dummyFile = new File("");
    private SoftReference<Drawable> defaultIcon = null;

    public AllPackageAdapter(ArrayList<PkgInfo> pkgList, Context mContext) {
        // The caller's list is stored by reference, so getItemCount and every bind read its
        // current contents.
        this.pkgInfos = pkgList;
        this.mContext = mContext;
        packageManager = mContext.getPackageManager();
        executor = Executors.newSingleThreadExecutor();
        iconCache = new LruCache<>(20);
        preferences = new PreferenceHelper(mContext);
        ratioThreshold = calculator.calcRatio(preferences.getMultipleWarning());
        // The preference goes through calcDataSizeMb and then mbToBytes; for example, if
        // calcDataSizeMb gives 100, the threshold is 100 * 1024 * 1024 = 104857600 bytes.
        sizeWarningThreshold = sizeFormatter.mbToBytes(calculator.calcDataSizeMb(preferences.getDataSizeWarning()));
        showDataSizeWarning = preferences.getFlag("ShowDataSizeWarning");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // With a null root, the inflater drops the layout_* attributes of the row's root, so
        // full-width, wrap-content params are set by hand on the next line.
        View view = layoutInflater.inflate(R.layout.list_item, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        return new PkgViewHolder(view);
    }

    /**
     * Listeners are attached to colorBar, the row's root view, so the whole row reacts to taps.
     */
    class PkgViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {

        TextView appNameText;
        TextView pkgNameText;
        TextView codeSizeText;
        TextView dataSizeText;
        TextView multipleText;
        TextView systemAppText;
        ImageView icon;
        LinearLayoutColorBar colorBar;
        /**
         * Written by onBindViewHolder on every bind, and read by all handlers to find the PkgInfo.
         */
        int position;

        public PkgViewHolder(View convertView) {
            super(convertView);

            colorBar = convertView.findViewById(R.id.list_item);
            appNameText = convertView.findViewById(R.id.list_item_appname);
            codeSizeText = convertView.findViewById(R.id.list_item_codesize);
            dataSizeText = convertView.findViewById(R.id.list_item_datasize);
            multipleText = convertView.findViewById(R.id.list_item_double);
            pkgNameText= convertView.findViewById(R.id.list_item_pkgname);
            systemAppText = convertView.findViewById(R.id.list_item_issystemapp);
            icon = convertView.findViewById(R.id.list_item_image);

            colorBar.setOnClickListener(this);
            colorBar.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.e("GetClick", "GOGOGO");
            try {
                Intent jump = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                jump.setData(Uri.parse("package:" + pkgInfos.get(position).getPkgName()));
                mContext.startActivity(jump);
            }catch (Exception e){//Android没有找到地址为"package:包名"的activity
                Toast.makeText(mContext,R.string.AppNothingness,Toast.LENGTH_SHORT).show();//该应用无深入设置app info
            }

        }

        @Override
        public boolean onLongClick(View v) {

            //调用系统popmenu
            PopupMenu popupMenu = new PopupMenu(mContext,colorBar);
            //加载布局menu
            popupMenu.inflate(R.menu.list_item_popmenu);//add the pop items
            //设置按钮的名称并添加大小
            String text = sizeFormatter.formatSize(pkgInfos.get(position).getCodeSize()+pkgInfos.get(position).getDataSize());
            popupMenu.getMenu().findItem(R.id.application_size).setTitle(mContext.getString(R.string.ApplicationSize)+text);
            //设置布局单击监听
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()){
                        case R.id.open:
                            try {
                                // getLaunchIntentForPackage returns null for packages with no
                                // launchable activity; any exception from starting it ends in the
                                // CannotOpen toast.
                                Intent intent = packageManager.getLaunchIntentForPackage(pkgInfos.get(position).getPkgName());
                                mContext.startActivity(intent);
                            }catch (Exception e){
                                Toast.makeText(mContext,R.string.CannotOpen,Toast.LENGTH_SHORT).show();//不能启动该应用
                            }

                            break;
                        case R.id.uninstall: //Uninstall the app
                            // ACTION_DELETE with a "package:" URI hands the removal to the system
                            // uninstaller, which asks the user to confirm.
                            Intent uninstall = new Intent();
                            uninstall.setAction(Intent.ACTION_DELETE);
                            uninstall.setData(Uri.parse("package:"+pkgInfos.get(position).getPkgName()));
                            mContext.startActivity(uninstall);
                            break;
                        case R.id.market:
                            try {
                                String url = "market://details?id="+pkgInfos.get(position).getPkgName();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                mContext.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext,R.string.OpenMarketError,Toast.LENGTH_SHORT).show();//市场中无此应用
                            }
                            break;
                        default:
                            break;
                    }
                    // Returns false for every item, including the ones it handled.
                    return false;
                }
            });

            popupMenu.show();

            return true;
        }
    }

    //填充指定位置的数据
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PkgViewHolder pkgViewHolder = (PkgViewHolder)holder;
        // The position is stored first, so the holder's handlers and loadIcon refer to the row now
        // being shown.
        pkgViewHolder.position = position;
        PkgInfo pkgInfo = pkgInfos.get(position);
        double ratio = pkgInfo.getMultiple();

        pkgViewHolder.colorBar.setRatios(pkgInfo.getAppPercentageOfProportion(), pkgInfo.getCodeSizePercentageOfProportion());

        pkgViewHolder.appNameText.setText(pkgInfo.getAppName());
        pkgViewHolder.pkgNameText.setText(pkgInfo.getPkgName());
        pkgViewHolder.codeSizeText.setText(sizeFormatter.formatSize(pkgInfo.getCodeSize()));
        pkgViewHolder.dataSizeText.setText(sizeFormatter.formatSize(pkgInfo.getDataSize()));
        // The raw double is shown, for example 2.5 as "X2.5".
        pkgViewHolder.multipleText.setText("X"+String.valueOf(ratio));
        //进行提示标记
        if (ratio > ratioThreshold)
            pkgViewHolder.multipleText.setTextColor(mContext.getResources().getColor(R.color.Crimson));
        else
            pkgViewHolder.multipleText.setTextColor(mContext.getResources().getColor(R.color.colorControl));

        //高于警告值的会以红色显示
        if (showDataSizeWarning) {
            // For example, with a 100 MB threshold, a data size of 200 MB is shown in crimson and
            // 50 MB in the control color.
            if (pkgInfo.getDataSize() > sizeWarningThreshold)
                pkgViewHolder.dataSizeText.setTextColor(mContext.getResources().getColor(R.color.Crimson));
            else
                pkgViewHolder.dataSizeText.setTextColor(mContext.getResources().getColor(R.color.colorControl));
        }

        if(pkgInfo.isSystemApp()){
            pkgViewHolder.systemAppText.setText(R.string.System);
        }else {
            pkgViewHolder.systemAppText.setText(R.string.User);
        }

        // Called last; the icon may appear later than the text when it is not cached.
        loadIcon(pkgViewHolder.icon,position);
    }

    //获得icon的缓存图片，没有则异步加载并缓存图片
    private void loadIcon(final ImageView v, final int position) {
        // The view remembers the position it now shows, so a late icon for a recycled row is
        // dropped.
        v.setTag(position);
        // On a cache hit the icon is set at once, and no background work or message is used.
        Drawable d = iconCache.get(position);
        if(d != null){
            v.setImageDrawable(d);
            return;
        }
        // Clears the image so a recycled row does not show the previous row's icon while the new
        // one loads.
        v.setImageDrawable(null);
        executor.execute(new Runnable()
        {
            public void run()
            {
                Message message = new Message();
                Drawable appIcon;
                try{
                    // A package that is no longer installed throws NameNotFoundException, and the
                    // error-outline drawable is shown and cached in its place.
                    appIcon = packageManager.getApplicationIcon(pkgInfos.get(position).getPkgName());
                }catch (PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                    appIcon = ContextCompat.getDrawable(mContext,R.drawable.ic_error_outline_black_24dp);
                }
                IconHolder ih = new IconHolder(null,v,position,appIcon);
                message.obj = ih;
                iconHandler.sendMessage(message);
                // The icon is cached only after the message is sent, so a rebind of the same
                // position before this line runs starts a second load.
                iconCache.put(position, appIcon);
            }
        });
    }
    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that builds the
     * adapter, and handleMessage runs there, where views may be touched.
     */
    private Handler iconHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);

            IconHolder ih = (IconHolder)msg.obj;
            // The tag is the boxed Integer set in loadIcon. For example, if the row was rebound to
            // position 7 before the icon for position 3 arrives, the tag is 7, so the drawable is
            // dropped (though already queued for the cache).
            if (Integer.valueOf(ih.position).equals(ih.getIcon().getTag()))
                ih.getIcon().setImageDrawable(ih.getDrawable());
        }
    };
    @Override
    public int getItemCount() {
        // Reads the shared list's size each time, so it follows the caller's current contents.
        return this.pkgInfos.size();
    }

    /**
     * Message payload carrying the target view, its position and the loaded drawable to the
     * handler. The pkgInfo field is not read.
     */
    class IconHolder{
        private PkgInfo pkgInfo;
        private ImageView icon;
        private int position;
        private Drawable drawable;

        public IconHolder(PkgInfo pkgInfo, ImageView icon, int position, Drawable drawable) {
            this.pkgInfo = pkgInfo;
            this.icon = icon;
            this.position = position;
            this.drawable = drawable;
        }

        /**
         * Returns the view whose tag the handler compares against position before setting the
         * drawable.
         */
        public ImageView getIcon() {
            return icon;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
