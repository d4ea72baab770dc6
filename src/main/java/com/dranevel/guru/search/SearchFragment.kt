/*
 * Runs the search screen. It fills the navigation drawer header from the stored auth result, sets
 * up the toolbar and the card list, and first loads the recently viewed cards. Typing in the
 * toolbar search box goes through a 250 ms debounce before it calls search, while submitting calls
 * search at once. search records the query and replaces searchJob with either a card search or a
 * recently viewed fetch. The stored query then decides which empty panel updateEmptyViews fades
 * in, and which wording the empty and error states use.
 */
package com.dranevel.guru.search

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.dranevel.guru.R
import com.dranevel.guru.base.BaseFragment
import com.dranevel.guru.carddetail.CardDetailActivity
import com.dranevel.guru.model.ApiResponse
import com.dranevel.guru.util.AuthStorage
import com.dranevel.guru.util.ViewAnimations
import com.google.android.material.navigation.NavigationView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.net.URL
import timber.log.Timber

class SearchFragment : BaseFragment() {

    /**
     * The hosting activity must implement this, because onAttach rejects any other host. onLogout
     * is called from the drawer's logout item and on a 401 reply.
     */
    interface OnSearchInteractionListener {
        fun onLogout()
    }

    private var listener: OnSearchInteractionListener? = null

    /**
     * Created in onViewCreated, so any use before the view exists, such as card clicks or
     * updateEmptyViews, fails as an uninitialised lateinit.
     */
    lateinit var cardAdapter: CardAdapter

    /**
     * Assigned only in onCreateOptionsMenu from the menu's action view. The EMPTY buttons read it,
     * so they depend on the menu having been created.
     */
    private lateinit var searchView: SearchView
    /**
     * Holds the pending debounce or the latest fetch. Each keystroke or submit cancels it, so only
     * the newest request keeps running.
     */
    private var searchJob: Job? = null

    /**
     * The last text passed to search. An empty value means the screen is showing recently viewed
     * cards rather than search results.
     */
    var query = ""
    val hasQuery: Boolean
        get() = query.isNotEmpty()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnSearchInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnSearchFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate()")

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called, and neither
        // the search box nor the avatar item would appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.search_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navView = requireView().findViewById<NavigationView>(R.id.nv_main)
        val headerView = navView.getHeaderView(0)

        // The header is filled only when a stored auth result exists; otherwise the layout
        // defaults stay. The picture string is parsed into a URL before loading, and the circle
        // crop matches the placeholder avatar.
        AuthStorage.getAuthResult()?.let { authResult ->
            authResult.profilePicUrl?.let {
                Glide.with(this)
                        .load(URL(it))
                        .placeholder(R.drawable.ic_main_nav_defaultavatar)
                        .apply(RequestOptions.circleCropTransform())
                        .into(headerView.findViewById<ImageView>(R.id.iv_nav_header_image))
            }
            headerView.findViewById<TextView>(R.id.tv_nav_header_name).text = authResult.name
            headerView.findViewById<TextView>(R.id.tv_nav_header_tribe).text = authResult.team?.name
        }

        requireView().findViewById<DrawerLayout>(R.id.dl_main).setScrimColor(activity!!.resources.getColor(R.color.color_blue_semitransparent))

        headerView.findViewById<FrameLayout>(R.id.fl_nav_header_close)
                .setOnClickListener(ButtonClickListener(ButtonType.CLOSE, this@SearchFragment))

        // Every selected item closes the drawer, and only logout does anything more. Returning
        // true marks the item as handled.
        navView.setNavigationItemSelectedListener {
            Timber.d("Navigation item ${it.itemId} selected")
            when (it.itemId) {
                R.id.action_main_drawer_logout -> listener?.onLogout()
            }
            requireView().findViewById<DrawerLayout>(R.id.dl_main).closeDrawer(GravityCompat.END)
            true
        }

        (activity as AppCompatActivity).apply {
            // Making the toolbar the action bar is what puts the options menu with the search item
            // into it. The empty title leaves room for the logo icon.
            setSupportActionBar(requireView().findViewById(R.id.tb_search))
            supportActionBar?.title = ""
            supportActionBar?.setIcon(R.drawable.ic_main_gurulogo)
        }

        val cardClickListener = object : CardAdapter.CardClickListener {
            override fun onClick(view: View) {
                // The tapped row's adapter position picks the card, which is passed to the detail
                // activity as an extra under CARD_KEY.
                val itemPosition = requireView().findViewById<RecyclerView>(R.id.rv_card_list).getChildAdapterPosition(view)
                val card = cardAdapter.getCard(itemPosition)

                val intent = Intent(activity, CardDetailActivity::class.java)
                intent.putExtra("CARD_KEY", card)
                startActivity(intent)
            }
        }

        // The trailing lambda posts ScrollToTopRunnable 300 ms later, using a Handler bound to the
        // current thread's looper.
        cardAdapter = CardAdapter(activity!!, cardClickListener) {
            Handler().postDelayed(ScrollToTopRunnable(this@SearchFragment), 300)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_card_list).adapter = cardAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_card_list).layoutManager = LinearLayoutManager(activity!!)

        requireView().findViewById<Button>(R.id.btn_search_results_empty).setOnClickListener(ButtonClickListener(ButtonType.EMPTY, this))
        requireView().findViewById<Button>(R.id.btn_recently_viewed_empty).setOnClickListener(ButtonClickListener(ButtonType.EMPTY, this))

        // The first recently viewed fetch is stored as searchJob, so the first keystroke cancels
        // it if it is still running.
        searchJob = launch {
            fetchRecentlyViewedCards()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The avatar goes into the user menu item through MenuIconTarget. Without a stored picture
        // URL, the item keeps its menu icon.
        AuthStorage.getAuthResult()?.profilePicUrl?.let {
            Glide.with(this)
                    .load(it)
                    .placeholder(R.drawable.ic_main_nav_defaultavatar)
                    .apply(RequestOptions.circleCropTransform())
                    .into(MenuIconTarget(menu))
        }

        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_search_fragment, menu)

        val searchItem = menu.findItem(R.id.sv_search)

        searchView = searchItem.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Each change cancels the pending job and starts a new one that waits 250 ms. If "abc"
            // is typed quickly, the waits for "a" and "ab" are cancelled, so only "abc" reaches
            // search.
            override fun onQueryTextChange(newText: String): Boolean {
                searchJob?.cancel()
                searchJob = launch { delay(250); search(newText) }

                searchJob?.start()
                return true
            }

            // Submitting skips the delay: the pending job is cancelled and search runs at once
            // with the final text.
            override fun onQueryTextSubmit(query: String): Boolean {
                searchJob?.cancel()
                search(query)
                return true
            }
        })

    }

    /**
     * Only the user item is handled here. The keyboard is hidden before the drawer opens from the
     * end edge, and any other item returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)

        val id = item.itemId

        if (id == R.id.action_user) {
            hideKeyboard()
            requireView().findViewById<DrawerLayout>(R.id.dl_main).openDrawer(GravityCompat.END)

            return true
        }

        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs from the debounce job or directly on submit. query is updated before launching, so
     * hasQuery reflects the text being searched.
     */
    private fun search(query: String) {
        this@SearchFragment.query = query

        // A non-empty query searches cards. An empty one, such as a cleared search box, shows the
        // recently viewed cards again.
        // The fetch becomes the search job, so the next search cancels it and an older reply
        // can no longer replace newer results.
        if (hasQuery) {
            searchJob = launch {
                searchCards()
            }
        } else {
            searchJob = launch {
                fetchRecentlyViewedCards()
            }
        }

        launch(Dispatchers.Main, block = CardTitleTask(this@SearchFragment, null) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * One click handler serves the drawer close control and both empty-state buttons, and the type
     * picks the action.
     */
    private inner class ButtonClickListener(private val type: ButtonType,
                                            private val fragment: SearchFragment)
        : View.OnClickListener {

        override fun onClick(v: View?) {
            when (type) {
                SearchFragment.ButtonType.CLOSE -> {
                    fragment.requireView().findViewById<DrawerLayout>(R.id.dl_main).closeDrawer(GravityCompat.END)
                }
                SearchFragment.ButtonType.EMPTY -> {
                    // Expanding the box and setting an empty query without submitting fires
                    // onQueryTextChange with "". After the delay, that brings the recently viewed
                    // cards back.
                    fragment.searchView.isIconified = false
                    fragment.searchView.setQuery("", false)
                }
            }
        }
    }

    private enum class ButtonType {
        CLOSE, EMPTY
    }

    /**
     * Only an unsuccessful reply with code 401 logs the user out. Other failures are left to the
     * caller.
     */
    fun handleAuthError(apiResponse: ApiResponse<*>) {
        if (apiResponse.isUnsuccessful) {
            if (apiResponse.code == 401) {
                listener?.onLogout()
            }
        }
    }

    /**
     * Fades in one panel per state: the list when it has items, the search-empty panel for a query
     * with no items, and the recently-viewed panel otherwise. For example, query "x" with zero
     * items shows only the search-empty panel.
     */
    fun updateEmptyViews() {
        val hasItems = cardAdapter.itemCount > 0

        // Card List
        ViewAnimations.fade(requireView().findViewById(R.id.inc_card_list_layout), hasItems)

        // Search Results Empty
        ViewAnimations.fade(requireView().findViewById(R.id.inc_search_results_empty_layout),hasQuery && !hasItems)

        // Recently Viewed Empty
        ViewAnimations.fade(requireView().findViewById(R.id.inc_recently_viewed_empty_layout),!hasQuery && !hasItems)
    }

    /**
     * The title names the query, or uses a separate string when the query is empty. The button is
     * shown with the new-search label.
     */
    fun showEmptySearchState() {
        val title = if (query.isEmpty())
            getString(R.string.searchresults_empty_title_empty_search)
        else getString(R.string.searchresults_empty_title, query)

        requireView().findViewById<TextView>(R.id.tv_search_results_empty_search).text = title
        requireView().findViewById<TextView>(R.id.tv_search_results_empty_label).text =
                getString(R.string.searchresults_empty_message)

        requireView().findViewById<Button>(R.id.btn_search_results_empty).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_search_results_empty).text =
                getString(R.string.searchresults_empty_start_new_search)
    }

    /**
     * Writes into the same views as showEmptySearchState, so whichever ran last decides what the
     * panel shows.
     */
    fun showErrorState() {
        requireView().findViewById<TextView>(R.id.tv_search_results_empty_search).text =
                getString(R.string.searchresults_error_title)

        val label = if (query.isEmpty())
            getString(R.string.searchresults_error_message_empty_search)
        else getString(R.string.searchresults_error_message, query)

        requireView().findViewById<TextView>(R.id.tv_search_results_empty_label).text = label

        requireView().findViewById<Button>(R.id.btn_search_results_empty).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_search_results_empty).text =
                getString(R.string.searchresults_error_search_again)
    }

    /**
     * A Glide target that sets the loaded drawable as the user item's icon once the image is
     * ready.
     */
    private inner class MenuIconTarget(private val menu: Menu) : SimpleTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            menu.findItem(R.id.action_user).icon = resource
        }
    }
}
