/*
 * Renders a message history feed: either a search header or a caller-supplied search bar, a row of
 * business filter chips, and a lazy list of messages grouped by local calendar day. Search, focus,
 * query and business selection live in saveable Compose state, and filteredItems is recomputed
 * from state.items whenever any of them change. The list shows either an empty-state card or, for
 * each day, a heading followed by MessageCard rows. Choosing a filter chip or typing a query
 * scrolls the list back to its first item, and MessageFilter draws each chip.
 */
package app.quavinix.notifications

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.quavinix.ui.QuavinixSearchHeader
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

// Лента сообщений: поиск, фильтр по заведению и группировка по дням.
@Composable
fun NotificationHistoryScreen(
    state: NotificationHistoryUiState,
    openSender: (NotificationHistoryItem) -> Unit = {},
    onReportMessage: ((NotificationHistoryItem) -> Unit)? = null,
    searchBar: @Composable ((() -> Unit) -> Unit) = {},
) {
    // Собственное состояние поиска; «назад» закрывает поиск. Фильтрует
    // только тексты уже загруженных сообщений.
    var isSearchActive by rememberSaveable { mutableStateOf(false) }
    // Авто-фокус поиска — только после явного открытия поиска.
    var isSearchFocused by rememberSaveable { mutableStateOf(false) }
    // The raw query is saved and shown in the header, but matching below uses only its trimmed
    // form.
    var query by rememberSaveable { mutableStateOf("") }
    // Фильтр по заведению: null = «Все», иначе слаг заведения.
    var selectedBusiness by rememberSaveable { mutableStateOf<String?>(null) }
    // Поиск фильтрует только уже загруженные сообщения. Пустая строка не искажает выбранный фильтр.
    val trimmedQuery = query.trim()

    // Список заведений и отфильтрованные сообщения пересчитываются только когда
    // меняются сами данные/выбор/запрос.
    // distinctBy keeps the first item for each slug. Chip order and each chip's label come from
    // that item's businessName.
    val businesses = remember(state.items) { state.items.distinctBy { it.businessSlug } }
    // Example: with selectedBusiness "cafe" and query " tea ", matching uses "tea", so only cafe
    // items whose title or body contains "tea" in any letter case remain.
    val filteredItems = remember(state.items, selectedBusiness, trimmedQuery) {
        state.items.filter { item ->
            if (selectedBusiness != null && item.businessSlug != selectedBusiness) return@filter false
            // With a blank query, every item of the selected business passes, or every item when
            // the filter is "Все".
            trimmedQuery.isEmpty() ||
                item.title.contains(trimmedQuery, ignoreCase = true) ||
                item.body.contains(trimmedQuery, ignoreCase = true)
        }
    }

    // Смена фильтра прокручивает список наверх.
    val listState = rememberLazyListState()
    // scrollToItem is a suspend call, so these callbacks launch it in a scope that is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The trailing Unit makes the lambda return Unit instead of the Job from launch, so it fits
    // the chips' onClick.
    val resetScroll = { business: String? ->
        selectedBusiness = business
        scope.launch { listState.scrollToItem(0) }
        Unit
    }
    // The controller can be null, which is why hide() is called through a safe call.
    val searchKeyboard = LocalSoftwareKeyboardController.current
    // Closing search clears the query but leaves selectedBusiness alone, so the list falls back to
    // the business filter only.
    val closeSearch = {
        isSearchActive = false
        isSearchFocused = false
        query = ""
    }
    // Жалоба на сообщение: снимает фокус поиска и прячет клавиатуру перед вызовом обработчика.
    // With no handler, MessageCard gets an action that does nothing.
    val reportMessage = if (onReportMessage == null) {
        null
    } else {
        { item: NotificationHistoryItem ->
            isSearchFocused = false
            searchKeyboard?.hide()
            onReportMessage(item)
        }
    }
    // Back is intercepted only while search is open, and then it closes search. Otherwise back is
    // handled elsewhere.
    BackHandler(enabled = isSearchActive) { closeSearch() }

    Column(Modifier.fillMaxSize()) {
        // The header takes, by position, the query, the change callback, the placeholder, the
        // close callback and the focus flag.
        if (isSearchActive) {
            QuavinixSearchHeader(
                query,
                {
                    // Каждое изменение запроса тоже прокручивает список наверх.
                    query = it
                    scope.launch { listState.scrollToItem(0) }
                },
                "Поиск по сообщениям",
                closeSearch,
                isSearchFocused,
            )
        } else {
            // The searchBar slot gets an opener lambda, and calling it sets both flags so the
            // header is shown and asked to take focus.
            searchBar { isSearchFocused = true; isSearchActive = true }
        }

        // Фильтр по заведению: «Все», затем заведения.
        LazyRow(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The fixed key cannot clash with business chips, whose keys all carry the
            // "filter-place:" prefix.
            item("filter-all") {
                MessageFilter(
                    label = "Все",
                    description = "Все сообщения",
                    selected = selectedBusiness == null,
                    onClick = { resetScroll(null) },
                )
            }
            // Slug-based keys are unique here because businesses was already made distinct by
            // slug.
            items(businesses, key = { "filter-place:${it.businessSlug}" }) { item ->
                MessageFilter(
                    label = item.businessName,
                    description = "Сообщения места «${item.businessName}»",
                    selected = selectedBusiness == item.businessSlug,
                    onClick = { resetScroll(item.businessSlug) },
                )
            }
        }

        // weight(1f) gives the list all height left below the search area and the chip row.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = listState,
            contentPadding = PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // When nothing matches, groupBy below yields no groups, so this card is the only list
            // entry.
            if (filteredItems.isEmpty()) {
                item("history-empty") {
                    // The query wins over the filter. With query "x" and business "cafe", the card
                    // says nothing was found. With no query and no filter, it shows
                    // state.emptyMessage, or an empty string when that is null.
                    val emptyTextString = when {
                        trimmedQuery.isNotEmpty() -> "Сообщения не найдены."
                        selectedBusiness == null -> state.emptyMessage.orEmpty()
                        else -> "Сообщений этого места пока нет."
                    }
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    ) {
                        Text(
                            text = emptyTextString,
                            modifier = Modifier.padding(20.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // Группировка по дню получения с заголовком дня.
            val zone = ZoneId.systemDefault()
            // The current day is computed in the system zone each time the list content runs, so
            // it matches the zone used for grouping.
            val today = LocalDate.now(zone)
            // groupBy keeps days in the order their first item appears in filteredItems and keeps
            // item order inside each day. It does no sorting, so headers follow the order of
            // state.items.
            filteredItems.groupBy { Instant.ofEpochMilli(it.receivedAtMillis).atZone(zone).toLocalDate() }
                .forEach { (day, dayItems) ->
                    item(key = "history-day:$day") {
                        // The heading semantics lets accessibility services jump between day
                        // headers.
                        Text(
                            text = messageDayLabel(day, today),
                            modifier = Modifier.padding(horizontal = 4.dp)
                                .semantics { heading() },
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    // Message ids must be unique across the whole list, because LazyColumn does
                    // not accept duplicate keys.
                    items(dayItems, key = { it.id }) { item ->
                        MessageCard(
                            item = item,
                            onReportMessage = reportMessage ?: {},
                            onOpenPlace = openSender,
                        )
                    }
                }
        }
    }
}

// Чип фильтра с заливкой выбранного состояния.
@Composable
private fun MessageFilter(label: String, description: String, selected: Boolean, onClick: () -> Unit) {
    // Unselected chips use surfaceVariant with onSurface text, and selected chips use primary with
    // onPrimary text.
    val colors = FilterChipDefaults.filterChipColors(
        containerColor = MaterialTheme.colorScheme.surfaceVariant,
        labelColor = MaterialTheme.colorScheme.onSurface,
        selectedContainerColor = MaterialTheme.colorScheme.primary,
        selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
    )
    // border = null removes the outline in both states, and the semantics modifier sets the chip's
    // contentDescription to the longer description.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, style = MaterialTheme.typography.bodySmall) },
        modifier = Modifier.semantics { contentDescription = description },
        shape = CircleShape,
        colors = colors,
        border = null,
    )
}

// Дата и время получения в формате системной локали.
fun formatReceivedAt(receivedAtMillis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(receivedAtMillis))
