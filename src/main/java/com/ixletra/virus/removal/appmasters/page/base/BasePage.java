/*
 * Base for pages that inflate their own layout from an activity: the constructor inflates the root
 * and, unless lazy, sets up the lifecycle, which ties attach and detach to EventBus registration
 * and queues the subclass's doInit on the UI thread. initialized becomes true only after that
 * queued doInit returns, so didInit reports false until then; lazy pages call initLazy to start
 * the same path. The visibility, resume and destroy callbacks are hooks for subclasses.
 */
package com.ixletra.virus.removal.appmasters.page.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.logging.CallerInfo;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.event.ScreenEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/** 页面基类 */
public abstract class BasePage {

    /**
     * Set right after doInit finishes in the queued task; read by didInit and initLazy.
     */
    private boolean initialized;

    /** Set once setupLifecycle has added the listeners and queued doInit. */
    private boolean lifecycleSetUp;

    /** 页面布局 */
    private ViewGroup rootView;

    /** 页面布局资源ID */
    private int layoutRes;

    /**
     * 上层容器控件 [注意使用全局变量,必须使用弱引用]
     */
    protected WeakReference<Activity> activityRef;

    /** 当前页卡可见性 */
    protected boolean visible;

    /** 构造函数 */
    public BasePage(Activity act, int layoutRes , boolean lazyInit) {
        this.visible = false;
        this.activityRef = new WeakReference<Activity>(act);
        this.layoutRes = layoutRes;
        // Inflated with no parent, so the root has no layout params until a container adds it.
        this.rootView = (ViewGroup) (activityRef.get().getLayoutInflater()
                .inflate(this.layoutRes, null));

        //直接初始化
        if(!lazyInit) {
            setupLifecycle();
        }
        Logger.d("memory_detect",getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    public View getView(){
        return rootView;
    }

    public View findViewById(int viewId) {
        return rootView.findViewById(viewId);
    }

    public void bindClick(int viewId, View.OnClickListener listener) {
        findViewById(viewId).setOnClickListener(listener);
    }

    public void bindClicks(int[] viewIds, View.OnClickListener listener) {
        for (int viewId : viewIds) {
            bindClick(viewId, listener);
        }
    }

    /**
     * Returns null when the id is not found; the cast to T is unchecked, so a wrong type fails
     * with ClassCastException only where the caller uses the result.
     */
    protected <T extends View> T findViewById(Class<T> type, int viewId) {
        View view = findViewById(viewId);

        T r = null;
        if (view != null) {
            r = (T) view;
        }

        return r;
    }

    public boolean didInit(){return initialized;}

    /** 延迟初始化 */
    public void initLazy(){
        // Two calls before the queued doInit runs both pass this check, because initialized is not
        // yet true; setupLifecycle itself sets up only once.
        if(!initialized){
            setupLifecycle();
        }
    }

    /**
     * 初始化生命周期
     */
    private void setupLifecycle(){
        // Guards against the constructor and initLazy both reaching here, so the listener is added
        // and doInit queued only once.
        if (lifecycleSetUp) {
            return;
        }
        lifecycleSetUp = true;
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                BasePage.this.onShown();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                BasePage.this.onHide();
            }
        });

        // Queuing doInit instead of calling it inline lets a subclass constructor and its field
        // initializers finish before doInit uses them.
        TaskScheduler.scheduleTaskOnUiThread(0L, new Runnable() {
            @Override
            public void run() {
                BasePage.this.doInit();
                BasePage.this.initialized = true;
            }
        });

    }

    /**
     * 初始化方法
     */
    protected abstract void doInit();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Logger.d("memory_detect",getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    public boolean onBackPressed() {
        return false;
    }

    /** 获得焦点 */
    public void becomeVisible() {
        visible = true;
    }

    /** 失去焦点 */
    public void becomeInVisible() {
        visible = false;
    }

    /**销毁页面*/
    public void onDestroy() {
    }

    /**
     * 页面布局附加到窗体时调用，注册事件总线
     */
    protected void onShown() {
        // Checks registration first so that a repeated attach does not register twice; onHide does
        // the same before unregistering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    /**
     * 页面布局从窗体移除时调用，注销事件总线
     */
    protected void onHide() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * This empty handler gives every page an EventBus subscriber method; subclasses override it to
     * receive ScreenEvent on a background thread.
     */
    public void onEventAsync(ScreenEvent event){}

    public void pageOnResume(){}
    public void pageOnPause(){}

}
