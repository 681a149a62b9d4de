package co.cytero.videoapp.viewmodels

import androidx.lifecycle.ViewModel

/** The main screen's activity-scoped view model, created by MainRouterMobileImpl. */
class VideosViewModel : ViewModel()
