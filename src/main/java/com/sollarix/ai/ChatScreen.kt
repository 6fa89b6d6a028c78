/*
 * The chat screen that MainActivity shows: a drawer of saved conversations, a top bar with the
 * model in use and the overflow menu (model picker, settings, clear history), the message list
 * with its scroll-to-latest button, and the input bar with the attach menu (image, web search)
 * and Send / Stop. It also offers a pending app update. Fixed icons and labels come from
 * ChatScreenSingletons; the list rows are MessageItem and ConversationItem.
 */
package com.sollarix.ai

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch

/**
 * Builds the whole chat screen from one function. Transient UI flags live in local Compose state,
 * while messages, conversations, models and loading state are read from viewModel, and model,
 * provider and web-search choices are read from and written to settingsManager.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    viewModel: ChatViewModel,
    settingsManager: SettingsManager,
    onNavigateToSettings: () -> Unit
) {
    // A short alias, so each fixed icon or label below passes the single shared instance held by
    // ChatScreenSingletons.
    val ui = ChatScreenSingletons
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val listState = rememberLazyListState()
    // Kept as a MutableState rather than a delegated var, because the same holder is handed to
    // MessageItem and written by EmptyChat. rememberSaveable keeps the draft across activity
    // recreation.
    val inputText = rememberSaveable { mutableStateOf("") }
    // The attached image survives recreation the same way as the draft text. It is cleared on
    // send, on a new conversation and by the remove button.
    var imageUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // True while the list should stay on the newest message as replies grow.
    val followLatest = remember { mutableStateOf(true) }
    // The three menu or sheet flags and confirmClear use plain remember, so an open menu, picker
    // or dialog closes when the activity is recreated.
    var menuOpen by remember { mutableStateOf(false) }
    var attachOpen by remember { mutableStateOf(false) }
    var pickerOpen by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    // Saveable, so once the user dismisses the update dialog it stays hidden after rotation, even
    // though updateAvailable is checked again.
    var updateDismissed by rememberSaveable { mutableStateOf(false) }
    // Starts false and is filled in by the resume effect below, so the dialog cannot show before
    // the first resume.
    var updateAvailable by remember { mutableStateOf(false) }
    // The background check in MainActivity may finish later, so look again on every resume.
    LifecycleResumeEffect(Unit) {
        // Runs on each resume, so an update found while the app was in the background shows up the
        // next time the screen resumes.
        updateAvailable = UpdateChecker.isUpdateAvailable(context)
        // Nothing to undo on pause; the block still has to end with onPauseOrDispose.
        onPauseOrDispose { }
    }
    // GetContent hands back null when the picker is cancelled. That case is skipped, so cancelling
    // keeps any image already attached instead of clearing it.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) imageUri = uri
    }
    val messages = viewModel.messages
    // The newest message is read once here. It feeds both the scroll effect keys below and every
    // MessageItem.
    val lastMessage = messages.lastOrNull()

    // The keys restart this effect when a message is added, when the last message's text grows
    // while streaming, or when its tool list changes. For example, a reply going from 120 to 135
    // characters restarts it, and any earlier run is cancelled first.
    LaunchedEffect(messages.size, lastMessage?.content?.length, lastMessage?.tools?.size) {
        // Only scrolls while following, so a user reading older messages is not pulled down by
        // each streamed chunk.
        if (followLatest.value) scrollToLatest(viewModel, listState, 0, followLatest)
    }
    // Scrolling back by hand stops following; coming back to the end starts it again.
    LaunchedEffect(listState) {
        // Following stops only while the user is actively scrolling with more list below, and
        // resumes once nothing is left below. For example, dragging up mid-reply gives (true,
        // true) and turns following off. Reaching the end gives more = false and turns it back on.
        // Resting at (false, true) leaves the flag as it is.
        snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }.collect { (scrolling, more) ->
            if (scrolling && more) followLatest.value = false else if (!more) followLatest.value = true
        }
    }
    // derivedStateOf recomposes only when canScrollForward flips between true and false, not on
    // every scroll offset change.
    val showScrollButton by remember { derivedStateOf { listState.canScrollForward } }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Text(
                    stringResource(R.string.label_conversations),
                    Modifier.padding(16.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // Starting a new chat also drops the unsent draft and image. The drawer is closed
                // in a coroutine because close() suspends while it animates.
                Button(
                    onClick = {
                        viewModel.newConversation()
                        inputText.value = ""
                        imageUri = null
                        scope.launch { drawerState.close() }
                    },
                    modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
                    content = ui.newChatButtonContent
                )
                val conversations = viewModel.conversations
                LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each row gets a key derived from the conversation's id together with a
                    // content type, so rows can keep their state when conversations are added or
                    // removed.
                    items(
                        conversations.size,
                        key = ConversationItemsKey({ it.id }, conversations),
                        contentType = ConversationItemsContentType(ConversationItemsDefaultContentType, conversations)
                    ) { index ->
                        ConversationItem(conversations, viewModel, scope, drawerState, index)
                    }
                }
            }
        }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }, content = ui.openMenuIcon)
                    },
                    title = {
                        val modelId = settingsManager.selectedModel
                        val model = viewModel.availableModels.firstOrNull { it.id == modelId }
                        Column(Modifier.clickable { pickerOpen = true }) {
                            // If the selected id is not in availableModels, for example before the
                            // model list has been fetched, the raw id is shown instead of a
                            // display name.
                            Text(model?.displayName ?: modelId, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                            Text(settingsManager.selectedProvider, style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    },
                    actions = {
                        Box {
                            // The Box anchors the DropdownMenu to this icon, so the menu opens
                            // next to it.
                            IconButton(onClick = { menuOpen = true }, content = ui.moreMenuIcon)
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                // Each menu item sets menuOpen to false before acting, so the menu
                                // is gone before the picker, settings screen or confirm dialog
                                // appears.
                                DropdownMenuItem(text = ui.changeModelLabel, leadingIcon = ui.changeModelIcon,
                                    onClick = { menuOpen = false; pickerOpen = true })
                                DropdownMenuItem(text = ui.settingsLabel, leadingIcon = ui.settingsIcon,
                                    onClick = { menuOpen = false; onNavigateToSettings() })
                                DropdownMenuItem(text = ui.clearHistoryLabel, leadingIcon = ui.clearHistoryIcon,
                                    onClick = { menuOpen = false; confirmClear = true })
                            }
                        }
                    }
                )
            }
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding()) {
                // weight(1f) gives the message area all the height the input surface below does
                // not take, so the input bar stays pinned at the bottom.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (messages.isEmpty()) {
                        // Tapping a suggestion only fills the input. Nothing is sent until the
                        // user presses Send.
                        EmptyChat(onPrompt = { inputText.value = it }, modifier = Modifier.align(Alignment.Center))
                    } else {
                        LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                            // Message rows are keyed in the same way as the conversation rows,
                            // with keys derived from each message's id. MessageItem receives
                            // inputText, so it can write into the draft.
                            items(
                                messages.size,
                                key = MessageItemsKey({ it.id }, messages),
                                contentType = MessageItemsContentType(MessageItemsDefaultContentType, messages)
                            ) { index ->
                                MessageItem(messages, settingsManager, viewModel, lastMessage, inputText, index)
                            }
                        }
                    }
                    // The messages check keeps the button hidden while EmptyChat is shown in place
                    // of the list.
                    if (showScrollButton && messages.isNotEmpty()) {
                        SmallFloatingActionButton(
                            onClick = { scope.launch { scrollToLatest(viewModel, listState, 0, followLatest) } },
                            modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp),
                            content = ui.scrollToBottomIcon
                        )
                    }
                }
                Surface(tonalElevation = 2.dp) {
                    Column(Modifier.fillMaxWidth().padding(8.dp)) {
                        // Read from settingsManager on each composition, so both the chip and the
                        // attach-menu check reflect the same stored setting.
                        val searching = settingsManager.webSearchEnabled
                        // The chip row appears only if there is an attached image, web search is
                        // on, or both.
                        if (imageUri != null || searching) {
                            Row(Modifier.padding(4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                imageUri?.let { uri ->
                                    Box {
                                        LocalImage(uri, stringResource(R.string.desc_attached_image), Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)))
                                        // The small close button sits over the thumbnail's top-end
                                        // corner and only detaches the image. The picked file
                                        // itself is not touched.
                                        FilledTonalIconButton(onClick = { imageUri = null }, modifier = Modifier.align(Alignment.TopEnd).size(24.dp),
                                            content = ui.removeImageIcon)
                                    }
                                }
                                if (searching) {
                                    // On until turned off here or in the attach menu: each message is grounded in a search.
                                    InputChip(selected = true, onClick = { settingsManager.webSearchEnabled = false },
                                        label = ui.webSearchLabel, leadingIcon = ui.webSearchIcon,
                                        trailingIcon = { Icon(Icons.Rounded.Close, null, Modifier.size(16.dp)) })
                                }
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box {
                                IconButton(onClick = { attachOpen = true }) {
                                    Icon(Icons.Rounded.Add, stringResource(R.string.desc_more_actions))
                                }
                                DropdownMenu(expanded = attachOpen, onDismissRequest = { attachOpen = false }) {
                                    DropdownMenuItem(text = ui.addImageLabel, leadingIcon = ui.addImageIcon,
                                        onClick = { attachOpen = false; pickImage.launch("image/*") })
                                    // A check mark appears only while search is on. Tapping the
                                    // item flips the stored setting, so this item and the chip
                                    // above turn the same flag on and off.
                                    DropdownMenuItem(text = ui.webSearchLabel, leadingIcon = ui.webSearchIcon,
                                        trailingIcon = if (searching) { { Icon(Icons.Rounded.Check, null) } } else null,
                                        onClick = { attachOpen = false; settingsManager.webSearchEnabled = !searching })
                                }
                            }
                            // The field grows up to six lines and then scrolls. Transparent
                            // indicator colours hide the underline inside the rounded shape.
                            TextField(
                                value = inputText.value,
                                onValueChange = { inputText.value = it },
                                modifier = Modifier.weight(1f),
                                placeholder = ui.messagePlaceholder,
                                maxLines = 6,
                                shape = RoundedCornerShape(24.dp),
                                colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent)
                            )
                            // While a reply is loading, Send is replaced by Stop in the same spot,
                            // and both use the same button size.
                            if (viewModel.isLoading) {
                                Button(onClick = viewModel::stopGeneration, Modifier.padding(start = 8.dp), shape = CircleShape,
                                    contentPadding = PaddingValues(12.dp), content = ui.stopIcon)
                            } else {
                                Button(
                                    onClick = {
                                        viewModel.send(inputText.value, imageUri)
                                        inputText.value = ""
                                        imageUri = null
                                        followLatest.value = true
                                    },
                                    modifier = Modifier.padding(start = 8.dp),
                                    enabled = inputText.value.isNotBlank() || imageUri != null,
                                    shape = CircleShape,
                                    contentPadding = PaddingValues(12.dp),
                                    content = ui.sendIcon
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (pickerOpen) {
        // Changing the provider inside the sheet refetches the models. Choosing a model stores its
        // id, which the top-bar title reads, and then closes the sheet.
        ModelPickerSheet(
            models = viewModel.availableModels,
            settingsManager = settingsManager,
            onProviderChange = { viewModel.fetchModels() },
            onSelect = { id ->
                settingsManager.selectedModel = id
                pickerOpen = false
            },
            onDismiss = { pickerOpen = false }
        )
    }
    // The dialog flag is cleared before clearHistory runs. Dismissing or cancelling clears
    // nothing.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            icon = ui.clearHistoryDialogIcon,
            title = ui.clearHistoryTitle,
            text = ui.clearHistoryText,
            confirmButton = {
                TextButton(onClick = { confirmClear = false; viewModel.clearHistory() }, content = ui.clearButtonLabel)
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = ui.cancelButtonLabel) }
        )
    }
    // Shown only when an update was found and the user has not dismissed it. Confirming marks it
    // dismissed first, so returning from UpdateActivity does not show the dialog again.
    if (updateAvailable && !updateDismissed) {
        // The version line is added only when latestAvailableName returns a name. When it returns
        // null, the dialog shows just the subtitle.
        AlertDialog(
            onDismissRequest = { updateDismissed = true },
            title = { Text(stringResource(R.string.update_available_title)) },
            text = {
                val name = UpdateChecker.latestAvailableName(context)
                Text(stringResource(R.string.update_available_sub) +
                    (name?.let { "\n" + context.getString(R.string.update_version_badge, it) } ?: ""))
            },
            confirmButton = {
                Button(onClick = {
                    updateDismissed = true
                    context.startActivity(Intent(context, UpdateActivity::class.java))
                }, content = ui.installUpdateLabel)
            },
            dismissButton = { TextButton(onClick = { updateDismissed = true }, content = ui.cancelButtonLabel) }
        )
    }
}

/** Shown before the first message: a greeting and prompts that fill the input. */
@Composable
private fun EmptyChat(onPrompt: (String) -> Unit, modifier: Modifier) {
    // Everything is centred and 8 dp apart. Prompts here come only from string resources, so they
    // follow the app language.
    Column(modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.empty_greeting), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.empty_suggestions_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Four title and prompt resource pairs: each title labels a chip, and its prompt is the
        // text placed in the input.
        listOf(
            R.string.suggestion_explain_title to R.string.suggestion_explain_prompt,
            R.string.suggestion_ideas_title to R.string.suggestion_ideas_prompt,
            R.string.suggestion_email_title to R.string.suggestion_email_prompt,
            R.string.suggestion_debug_title to R.string.suggestion_debug_prompt
        ).forEach { (title, prompt) ->
            val text = stringResource(prompt)
            SuggestionChip(onClick = { onPrompt(text) }, label = { Text(stringResource(title)) })
        }
    }
}
