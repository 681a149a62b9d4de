package co.cytero.videoapp.ui.base;

import android.content.res.Configuration;
import android.view.View;

import androidx.fragment.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/** Base of the phone screens: subscriptions that end on detach, visibility and loading helpers. */
public class BaseFragment extends Fragment {

    private final CompositeDisposable detachDisposables = new CompositeDisposable();

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void disposeOnDetach(Disposable disposable) {
        detachDisposables.add(disposable);
    }

    @Override
    public void onDetach() {
        detachDisposables.clear();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        onVisibilityChanged(true);
    }

    @Override
    public void onPause() {
        onVisibilityChanged(false);
        super.onPause();
    }

    /** The screen came into view (resumed) or left it (paused). */
    public void onVisibilityChanged(boolean isVisible) {
    }

    /** The view shown while content loads, if the screen has one. */
    protected View getLoadingProgressView() {
        return null;
    }

    public void hideLoadingProgress() {
        View view = getLoadingProgressView();
        if (view != null) view.setVisibility(View.GONE);
    }
}
