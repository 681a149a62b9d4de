package co.cytero.videoapp.ui.viewmodel.contextmenu

/** An entry of the context menu: a [TitledItem] or the [DividerItem]. */
interface ContextItem

/** The line drawn between the actions and Close. */
object DividerItem : ContextItem
