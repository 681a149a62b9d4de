/*
 * Hosts the program guide as one page of the browse screen. The inflated layout must have a
 * MotionLayout root, which is handed to EpgRoot together with a FragmentHolder, the parent browse
 * fragment and this page's MainFragmentAdapter. A new EpgSource is created for each view and
 * shared by the view model factory and the root view model. The root is disposed when the view
 * goes away.
 */
package co.cytero.tvapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import co.cytero.core.analytics.ScreenAnalytics
import co.cytero.core.util.FragmentHolder
import co.cytero.tvapp.ui.viewmodel.epg.EpgRoot
import co.cytero.tvapp.ui.viewmodel.epg.EpgViewModelFactory
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.R

/** The EPG row's page: the guide (EpgRoot) over a fresh EpgSource. */
class EpgFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    private val adapter = BrowseSupportFragment.MainFragmentAdapter(this)
    private var root: EpgRoot.ViewModel? = null

    override fun getMainFragmentAdapter() = adapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.tv_fragment_epg, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val component = CyteroApplication.getInstance().appComponent
        val holder = FragmentHolder.Impl(this)
        val epgSource = component.createEpgSource()
        // The factory's last argument reports isResumed each time it is called, so the models it
        // builds can check whether the page is resumed at that moment.
        root = EpgRoot.ViewModel.Impl(
            EpgRoot.View.Impl(view as MotionLayout, holder, parentFragment as? BrowseSupportFragment, adapter),
            holder,
            EpgViewModelFactory.Impl(epgSource, component.playUrlProvider, component.schedulersSet) { isResumed },
            epgSource,
            ScreenAnalytics.Impl(),
            component.schedulersSet
        )
    }

    /**
     * The root is disposed per view, matching its creation in onViewCreated, so a recreated view
     * gets a fresh root and source.
     */
    override fun onDestroyView() {
        root?.dispose()
        super.onDestroyView()
    }
}
