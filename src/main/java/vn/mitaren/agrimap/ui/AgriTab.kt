package vn.mitaren.agrimap.ui

/** One entry of the shell's bottom bar; see AGRI_TABS for how pathOrUrl is loaded. */
data class AgriTab(
  val key: String,
  val label: String,
  val badgeSymbol: String,
  val pathOrUrl: String,
)
