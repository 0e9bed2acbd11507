/*
 * Builds the search tab: a query field, a row of source chips, an optional progress bar, and one
 * lazy list. The list shows the home recommendation feed while nothing has been searched, and
 * search results otherwise. The typed text and the last submitted keyword are kept with
 * rememberSaveable. Results, loading, error, the cache flag and the selected source all come from
 * view model flows. Submitting, clearing or switching source only calls the view model, and the
 * new values then come back through those flows to recompose the list. A single addTarget state is
 * shared by every row and opens the add-to-playlist dialog when it is set.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cached
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garberen.player.data.api.MusicApi
import com.garberen.player.data.model.Track
import com.garberen.player.data.recommend.HomeFeed
import com.garberen.player.ui.MainViewModel
import com.garberen.player.ui.components.AddToPlaylistDialog
import com.garberen.player.ui.components.EmptyHint
import com.garberen.player.ui.screens.ComposableSingletonsSearchScreenKt as S

/**
 * 搜索页：关键词 + 音源。关键词为空时显示首页推荐（常听 / 为你推荐 / 最近 / 分类，「换一批」重新洗牌）；
 * 有结果时一行一首（TrackItemContent），末尾「加载更多」。
 */
@Composable
fun SearchScreen(vm: MainViewModel, onPlay: (Track) -> Unit) {
    // query is the live text in the field. searched is the trimmed keyword that was last sent; it
    // decides whether the "nothing found" hint may appear.
    var query by rememberSaveable { mutableStateOf("") }
    var searched by rememberSaveable { mutableStateOf("") }
    val tracks by vm.searchTracks.collectAsStateWithLifecycle()
    val loading by vm.searchLoading.collectAsStateWithLifecycle()
    val error by vm.searchError.collectAsStateWithLifecycle()
    val fromCache by vm.searchFromCache.collectAsStateWithLifecycle()
    val source by vm.searchSource.collectAsStateWithLifecycle()
    val feed by vm.homeFeed.collectAsStateWithLifecycle()
    val favKeys by vm.favKeys.collectAsStateWithLifecycle()
    // current is kept as a State object rather than a delegated value, so this composable never
    // reads it itself. The State is handed on to the row builders.
    val current = vm.current.collectAsStateWithLifecycle()
    // addTarget uses plain remember, so a pending dialog target does not survive recreation,
    // unlike query and searched.
    val addTarget = remember { mutableStateOf<Track?>(null) }

    // submit trims before storing and sending: typing "  jay " searches "jay", and searched
    // becomes "jay".
    val submit: () -> Unit = {
        searched = query.trim()
        vm.search(searched)
    }

    Column(Modifier.fillMaxSize()) {
        // trailingIcon is null while the field is empty, so the clear button only appears once
        // there is text. Clearing resets query and searched and calls search("") in one click.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp),
            placeholder = S.searchPlaceholder,
            leadingIcon = S.searchIcon,
            trailingIcon = if (query.isEmpty()) null else {
                { IconButton(onClick = { query = ""; searched = ""; vm.search("") }, content = S.clearIcon) }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { submit() }),
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MusicApi.SOURCES.forEach { s ->
                FilterChip(selected = s == source, onClick = {
                    // A typed keyword is searched on the new source; else the last one is searched again.
                    if (query.isBlank()) vm.setSearchSource(s)
                    else {
                        // searched is updated here as well, so the empty-result hint reflects the
                        // keyword just sent to the new source.
                        searched = query.trim()
                        vm.setSearchSource(s, searched)
                    }
                }, label = { Text(s) })
            }
        }
        // The progress bar sits above the list and is removed entirely when not loading, which
        // shifts the list up.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())

        LazyColumn(Modifier.fillMaxSize()) {
            // The feed appears only when the field is blank and there are no results.
            // return@LazyColumn ends the builder, so no cache badge, error, result rows or
            // load-more item are added after the feed.
            if (query.isBlank() && tracks.isEmpty()) {
                homeFeedItems(feed, vm, onPlay, current, addTarget, favKeys)
                item(content = S.homeFeedBottomSpacer)
                return@LazyColumn
            }
            // The cache badge appears only together with results, never on an empty list.
            if (fromCache && tracks.isNotEmpty()) {
                item {
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Cached, null, Modifier.size(12.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.size(2.dp))
                        Text("缓存", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            // A non-null error adds a line above the result rows. The rows are still listed
            // underneath it.
            error?.let { msg ->
                item {
                    Text(msg, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The row renderer is built once per run of the list builder. It covers the whole
            // tracks list and is called with an index for each item.
            val row = TrackItemContent(tracks, onPlay, vm, current, addTarget, favKeys)
            // Pages may repeat a track, so the key carries the position too.
            items(tracks.size, key = TrackItemKey({ i, t -> "$i:${t.key}" }, tracks), contentType = TrackItemContentType(tracks)) { index ->
                with(row) { invoke(index) }
            }
            // Load more is disabled while loading. The empty hint needs no results, no loading, no
            // error and a non-empty searched. After clearing, searched is "", so no hint is shown.
            if (tracks.isNotEmpty()) {
                item {
                    TextButton(onClick = { vm.loadMore() }, enabled = !loading, modifier = Modifier.fillMaxWidth(), content = S.loadMoreButtonContent)
                }
            } else if (!loading && error == null && searched.isNotEmpty()) {
                item { EmptyHint("没有找到曲目", Modifier.fillMaxWidth()) }
            }
            item(content = S.resultsBottomSpacer)
        }
    }
    // The dialog is composed outside the Column. Its dismiss callback sets addTarget back to null,
    // which removes it.
    addTarget.value?.let { AddToPlaylistDialog(vm, it) { addTarget.value = null } }
}

/** 首页推荐的几段：每段一个标题（常听那段带「换一批」），下面是 TrackItemContent 的行。 */
private fun LazyListScope.homeFeedItems(
    feed: HomeFeed,
    vm: MainViewModel,
    onPlay: (Track) -> Unit,
    current: State<Track?>,
    addTarget: MutableState<Track?>,
    favKeys: Set<String>,
) {
    // The "为你推荐" header with its refresh button is added before the empty check, so it shows even
    // when the feed has nothing.
    item {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("为你推荐", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = { vm.refreshHomeFeed() }, content = S.refreshIcon)
        }
    }
    // An empty feed shows a single hint item and stops, so no section titles are added.
    if (feed.isEmpty) {
        item(content = S.emptyFeedHint)
        return
    }
    // Sections come in a fixed order: top, forYou and recent first, then every category in the
    // feed's order.
    val sections = listOf("最常听" to feed.top, "猜你喜欢" to feed.forYou, "最近听过" to feed.recent) + feed.categories.map { it.title to it.tracks }
    // Sections with no tracks are skipped entirely, title included.
    sections.filter { it.second.isNotEmpty() }.forEach { (title, list) ->
        item(key = "title:$title") {
            Text(title, Modifier.padding(start = 16.dp, top = 12.dp, bottom = 2.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
        }
        val row = TrackItemContent(list, onPlay, vm, current, addTarget, favKeys)
        // The section title prefix keeps keys unique when one track appears in two sections, for
        // example "最近听过:0:abc" and "最常听:2:abc".
        items(list.size, key = TrackItemKey({ i, t -> "$title:$i:${t.key}" }, list), contentType = TrackItemContentType(list)) { index ->
            with(row) { invoke(index) }
        }
    }
}
