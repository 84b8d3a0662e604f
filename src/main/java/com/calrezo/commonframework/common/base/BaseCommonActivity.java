/*
 * Sets up every screen in a fixed order in onCreate: the shared frame layout, the swipe-back hook,
 * the toolbar and its custom content, the subclass content, EventBus registration, and only then
 * initView. Subclasses supply layouts through getLayoutId and getCustomToolBarLayout, and react to
 * toolbar clicks by overriding the three click hooks. initView binds the toolbar's child views
 * after the custom toolbar layout is inflated, so the three ids are looked up in that layout. The
 * view model built from those views is kept through setTooBarVm.
 */
package com.calrezo.commonframework.common.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.calrezo.commonframework.R;
import com.calrezo.commonframework.common.base.vm.ToolBarBaseViewModel;
import com.cyvirel.baseframework.common.event.ExitEvent;
import com.cyvirel.baseframework.common.widget.SwipeBackLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base of the app's screens: the content of getLayoutId() (none for 0) under a toolbar holding
 * getCustomToolBarLayout() (none for 0), inside a SwipeBackLayout. The toolbar's left, center and right
 * views (ids tool_bar_left/center/right) route their clicks to the on*ToolBarViewClick methods. Every screen
 * is registered with EventBus while it lives (its own @Subscribe methods too) and finishes on ExitEvent.
 */
public abstract class BaseCommonActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private View mLeftView;
    private View mCenterView;
    private View mRightView;
    private ToolBarBaseViewModel mToolBarViewModel;

    public abstract int getLayoutId();

    protected int getCustomToolBarLayout() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frame layout must be set first, because every findViewById below looks in it.
        setContentView(R.layout.layout_base_common);
        // Runs before any content is inflated. The default does nothing; subclasses override it to
        // adjust the layout.
        configSwipeBackLayout((SwipeBackLayout) findViewById(R.id.base_swipe_back));
        mToolbar = (Toolbar) findViewById(R.id.base_toolbar);
        if (getCustomToolBarLayout() != 0) {
            // attachToRoot true adds the inflated views straight into the toolbar, so the return
            // value is not needed.
            getLayoutInflater().inflate(getCustomToolBarLayout(), mToolbar, true);
        }
        if (getLayoutId() != 0) {
            getLayoutInflater().inflate(getLayoutId(), (ViewGroup) findViewById(R.id.base_content), true);
        }
        // Ties the subscription to the activity's lifetime. greenrobot EventBus rejects a class
        // with no @Subscribe method, and onExitEvent gives every subclass one.
        EventBus.getDefault().register(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Guarded so that unregister runs only for an instance that is actually registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe
    public void onExitEvent(ExitEvent event) {
        // Every living screen is registered, so one ExitEvent posted on the default bus finishes
        // them all.
        finish();
    }

    /**
     * Called once the content is set; by default it binds the toolbar's views and view model.
     */
    public void initView() {
        initToolbarChildView();
        initToolBarViewModel();
    }

    public void configSwipeBackLayout(SwipeBackLayout swipeBackLayout) {
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    protected void initToolbarChildView() {
        // An id missing from the custom toolbar layout gives null here. The loop below skips null
        // views, and the item view models ignore them.
        mLeftView = mToolbar.findViewById(R.id.tool_bar_left);
        mCenterView = mToolbar.findViewById(R.id.tool_bar_center);
        mRightView = mToolbar.findViewById(R.id.tool_bar_right);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Views are compared by identity. Only the three views get this listener, so
                // anything that is neither left nor center must be the right view.
                if (v == mLeftView) {
                    onLeftToolBarViewClick(v);
                } else if (v == mCenterView) {
                    onCenterToolBarViewClick(v);
                } else {
                    onRightToolBarViewClick(v);
                }
            }
        };
        for (View view : new View[]{mLeftView, mCenterView, mRightView}) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    protected void initToolBarViewModel() {
        setTooBarVm(new ToolBarBaseViewModel(mLeftView, mCenterView, mRightView));
    }

    protected void setTooBarVm(ToolBarBaseViewModel toolBarViewModel) {
        mToolBarViewModel = toolBarViewModel;
    }

    protected void onLeftToolBarViewClick(View view) {
        // By default the left item acts as back and closes the screen.
        finish();
    }

    protected void onCenterToolBarViewClick(View view) {
    }

    protected void onRightToolBarViewClick(View view) {
    }
}
