package com.io.iousd;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.io.iousd.adapter.TodoAdapter;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoBasicResponse;
import com.io.iousd.data.model.TodoCreateListResponse;
import com.io.iousd.data.model.TodoJoinListResponse;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.data.model.TodoSubtask;
import com.io.iousd.data.model.TodoSyncResponse;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.data.repository.DataRepository;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.IconPicker;
import com.io.iousd.util.TodoAlarmScheduler;
import com.io.iousd.util.TodoImageStorage;
import com.io.iousd.util.TodoSyncEngine;
import com.io.iousd.util.UserNameUi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** To-do tab: personal and group lists as chips on top, the active list's tasks below. */
public class TodoFragment extends Fragment {

    /**
     * Task rows of the active list. Besides showing data it is used for post() callbacks and for
     * finding a row's view when scrolling to a task.
     */
    private RecyclerView rvTodo;
    /**
     * Created in onViewCreated; it receives the already filtered and sorted rows from applyFilter
     * and reports row actions back through the listeners wired there.
     */
    private TodoAdapter adapter;

    // Full data snapshot; the adapter shows the filtered active list.
    private ArrayList<TodoList> allLists = new ArrayList<>();
    private ArrayList<TodoTask> allTasks = new ArrayList<>();

    // Current active list — null while there is no list yet.
    private String activeListId;

    /**
     * One repository instance for every server call of this fragment; its callbacks check
     * isAdded() before touching the UI.
     */
    private final DataRepository repository = new DataRepository();

    // The open add/edit task dialog, if any.
    private AlertDialog activeAddDialog;

    // Run whenever a todo dialog or the image preview closes.
    private Runnable onAnyDialogDismissed;

    // --- Image (camera / gallery) picker state, shared across the dialogs ---
    private ActivityResultLauncher<String> pickImageLauncher;
    /**
     * Registered in onCreate; it writes the photo to pendingCameraUri, and its result handler
     * copies the file into internal storage.
     */
    private ActivityResultLauncher<Uri> takePictureLauncher;
    /**
     * Registered in onCreate and launched only by requestNotificationPermissionIfNeeded on Android
     * 13 and above.
     */
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    /**
     * Set by launchCamera just before the capture launch and cleared by the capture result
     * handler, whether or not the capture succeeded.
     */
    private Uri pendingCameraUri;
    /**
     * Temporary cache file behind pendingCameraUri; the result handler deletes it once the image
     * has been copied, or when the capture failed.
     */
    private File pendingCameraFile;
    private String pendingImagePath;        // stored path of the image the open dialog will keep
    private ImageView pendingImagePreview;  // preview view / remove button of the open dialog
    private TextView pendingRemoveImageButton;
    /**
     * Set by a subtask row's image button and cleared both by applyPickedImage and by the main
     * image button, so a later pick goes to the main image unless a subtask asked for it.
     */
    private TodoSubtask pendingImageTargetSubtask; // when picking an image for a subtask instead of the main image
    private Runnable pendingSubtaskRefresh;        // re-renders the open dialog's subtask rows after an image is applied

    /**
     * Closes the add/edit dialog if one is currently showing; when none is open this does nothing.
     * The dialog's own dismiss listener then resets the pending image state.
     */
    public void dismissActiveAddDialog() {
        if (activeAddDialog != null && activeAddDialog.isShowing()) {
            activeAddDialog.dismiss();
        }
    }

    /**
     * The three launchers are registered here because the Activity Result API only allows
     * registration before the fragment reaches the STARTED state; registering later throws
     * IllegalStateException.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    // A denied permission only shows a toast, and only while the fragment is still
                    // attached; the reminder checkbox stays checked either way.
                    if (!granted && isAdded()) {
                        Toast.makeText(requireContext(), AppLanguage.str(R.string.todo_notifications_needed), Toast.LENGTH_LONG).show();
                    }
                });
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            // GetContent delivers a null Uri when the user backs out of the picker, so nothing is
            // copied in that case.
            if (uri == null || !isAdded()) return;
            applyPickedImage(TodoImageStorage.copyToInternalStorage(requireContext(), uri));
        });
        takePictureLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
            if (!isAdded()) return;
            // A stored path is produced only when the camera reported success and the target Uri
            // is still set; otherwise stored stays null, which applyPickedImage ignores.
            String stored = (Boolean.TRUE.equals(success) && pendingCameraUri != null)
                    ? TodoImageStorage.copyToInternalStorage(requireContext(), pendingCameraUri)
                    : null;
            // The cache file is removed on both success and failure: after a successful capture
            // its copy in internal storage is all that is kept.
            if (pendingCameraFile != null) {
                pendingCameraFile.delete(); // the copy (stored) is enough
                pendingCameraFile = null;
            }
            pendingCameraUri = null;
            applyPickedImage(stored);
        });
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older devices return
     * here with nothing to ask. It also returns when the permission is already granted.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !isAdded()) return;
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /** Routes a picked/captured image either to the open dialog's main image or to a subtask. */
    private void applyPickedImage(String stored) {
        // A null path comes from a cancelled capture or a failed copy; in that case neither the
        // subtask nor the dialog preview changes.
        if (stored == null) return;
        // A pending subtask target takes precedence over the main image. It is consumed once:
        // clearing it here means the next pick goes to the main image unless a subtask asks again.
        if (pendingImageTargetSubtask != null) {
            // Choosing a new image replaces whatever was there (local or cloud) — clear the
            // old remote URL.
            pendingImageTargetSubtask.setImageUrl(null);
            pendingImageTargetSubtask.setImagePath(stored);
            pendingImageTargetSubtask = null;
            if (pendingSubtaskRefresh != null) pendingSubtaskRefresh.run();
            return;
        }
        // Without an open add/edit dialog there is no preview to update, so the stored path is not
        // recorded anywhere.
        if (pendingImagePreview == null) return;
        pendingImagePath = stored;
        Glide.with(this).load(new File(stored)).into(pendingImagePreview);
        pendingImagePreview.setVisibility(View.VISIBLE);
        if (pendingRemoveImageButton != null) pendingRemoveImageButton.setVisibility(View.VISIBLE);
    }

    private void launchCamera() {
        // Checks that some app can handle ACTION_IMAGE_CAPTURE before creating the temporary file
        // and Uri, so a device without a camera app only gets a toast.
        Intent probe = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        if (probe.resolveActivity(requireContext().getPackageManager()) == null) {
            Toast.makeText(requireContext(), AppLanguage.str(R.string.no_camera_app), Toast.LENGTH_SHORT).show();
            return;
        }
        // The current time in the file name gives each capture its own file in the cache
        // directory.
        pendingCameraFile = new File(requireContext().getCacheDir(),
                "todo_capture_" + System.currentTimeMillis() + ".jpg");
        // The camera app writes into this file through a FileProvider content Uri built from the
        // package name, because it cannot be handed a raw file path.
        pendingCameraUri = FileProvider.getUriForFile(requireContext(),
                requireContext().getPackageName() + ".newsprovider", pendingCameraFile);
        takePictureLauncher.launch(pendingCameraUri);
    }

    /**
     * Option 0 launches the camera; any other choice opens the gallery picker filtered to image
     * MIME types.
     */
    private void showImageSourceChooser() {
        String[] options = {AppLanguage.str(R.string.photo_take), AppLanguage.str(R.string.photo_gallery)};
        AlertDialog.Builder builder = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(builder, AppLanguage.str(R.string.add_photo));
        builder.setItems(options, (d, which) -> {
            if (which == 0) launchCamera();
            else pickImageLauncher.launch("image/*");
        }).show();
    }

    /**
     * Opens the full-screen zoomable image preview (pinch/drag, close, share).
     * Prefers a local file; falls back to the synced cloud URL. Shared by the
     * main-image and subtask image "view" actions.
     */
    private boolean showImagePreview(String imagePath, String imageUrl) {
        // A local copy counts only when its path is non-empty and the file still exists on disk;
        // otherwise the cloud URL is used, and with neither the method returns false without
        // opening anything.
        boolean hasLocal = imagePath != null && !imagePath.isEmpty() && new File(imagePath).exists();
        boolean hasUrl = imageUrl != null && !imageUrl.isEmpty();
        // The boolean result tells external callers such as openImagePreviewForTask whether a
        // preview was shown; the adapter listeners ignore it.
        if (!hasLocal && !hasUrl) return false;
        if (!isAdded()) return false;

        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_image_preview, null);
        PhotoView previewImage = dialogView.findViewById(R.id.ivImagePreview);
        ImageButton closeButton = dialogView.findViewById(R.id.btnCloseImagePreview);
        ImageButton shareButton = dialogView.findViewById(R.id.btnShareImagePreview);

        // ~65% of the screen height, full width.
        int h = (int) (getResources().getDisplayMetrics().heightPixels * 0.65f);
        previewImage.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, h));
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (hasLocal) {
            Glide.with(this).load(new File(imagePath)).into(previewImage);
        } else {
            Glide.with(this).load(imageUrl).into(previewImage);
        }

        // Uses a black full-screen theme, but the window is then made transparent, full width and
        // wrap-content high, so the image floats centered over the page.
        Dialog previewDialog = new Dialog(requireContext(),
                android.R.style.Theme_Black_NoTitleBar);
        previewDialog.setContentView(dialogView);
        Window win = previewDialog.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            win.setGravity(Gravity.CENTER);
        }
        closeButton.setOnClickListener(v -> previewDialog.dismiss());
        // Share needs a local file — hide it when only the cloud copy is available.
        shareButton.setVisibility(hasLocal ? View.VISIBLE : View.GONE);
        if (hasLocal) shareButton.setOnClickListener(v -> shareImage(imagePath));
        // Every close, including the back key, runs the external dismissal callback, the same one
        // the add/edit dialog runs.
        previewDialog.setOnDismissListener(d -> {
            if (onAnyDialogDismissed != null) onAnyDialogDismissed.run();
        });
        previewDialog.show();
        return true;
    }

    /** Opens the image of a to-do task found by its id. */
    public boolean openImagePreviewForTask(String listId, String taskId) {
        // Switches to the given list and reloads first so allTasks is current before the lookup.
        // If the list no longer exists, loadData moves activeListId to another list, but the task
        // lookup itself does not depend on the list.
        if (!isAdded() || listId == null || taskId == null) return false;
        this.activeListId = listId;
        loadData();
        TodoTask task = findTaskById(taskId);
        if (task == null) return false;
        return showImagePreview(task.getImagePath(), task.getImageUrl());
    }

    /**
     * Builds a FileProvider content Uri for the stored image and grants read access to the chosen
     * app. Any exception, for example from a path the provider cannot map, ends in a toast instead
     * of a crash.
     */
    private void shareImage(String imagePath) {
        try {
            Uri uri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".newsprovider",
                    new File(imagePath));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, AppLanguage.str(R.string.share_image_chooser)));
        } catch (Exception e) {
            Toast.makeText(requireContext(), AppLanguage.str(R.string.share_image_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_todo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is created before any call to loadData(), because applyFilter hands its rows
        // to the adapter.
        adapter = new TodoAdapter();
        rvTodo = view.findViewById(R.id.rvTodo);
        rvTodo.setLayoutManager(new LinearLayoutManager(getContext()));
        rvTodo.setAdapter(adapter);

        SwipeRefreshLayout swipe = view.findViewById(R.id.swipeRefreshTodo);
        // Pull-to-refresh reloads local data and starts group syncs, then hides the spinner at
        // once; sync results arrive later and reload the page again on success.
        swipe.setOnRefreshListener(() -> {
            loadData();
            syncAllGroupLists();
            swipe.setRefreshing(false);
        });

        // Row actions map onto this fragment: tapping a task opens it in the edit dialog, and the
        // image listeners open the full-screen preview for a task or a subtask.
        adapter.setOnTaskToggleListener(this::toggleTaskDone);
        adapter.setOnTaskClickListener(this::showAddTaskDialog);
        adapter.setOnTaskDeleteListener(this::confirmDeleteTask);
        adapter.setOnSectionDeleteAllListener(this::confirmDeleteAllTasks);
        adapter.setOnImageClickListener(t -> showImagePreview(t.getImagePath(), t.getImageUrl()));
        adapter.setOnSubtaskImageClickListener(
                st -> showImagePreview(st.getImagePath(), st.getImageUrl()));
        adapter.setOnSubtaskToggleListener(this::toggleSubtaskDone);

        view.findViewById(R.id.btnCreateTodoList).setOnClickListener(v -> showCreateListDialog());
        view.findViewById(R.id.btnJoinTodoList).setOnClickListener(v -> showJoinListDialog());
        // New tasks need an active list; without one the button only shows a hint to create a list
        // first.
        view.findViewById(R.id.fabAddTodo).setOnClickListener(v -> {
            if (activeListId == null) {
                Toast.makeText(requireContext(), AppLanguage.str(R.string.create_list_first), Toast.LENGTH_SHORT).show();
            } else {
                showAddTaskDialog(null);
            }
        });

        loadData();
    }

    /**
     * rvTodo is null until onViewCreated has run, and that check keeps onResume from reloading
     * into a view that does not exist yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reload when returning to the tab, then pull remote changes.
        if (isAdded() && rvTodo != null) {
            loadData();
            syncAllGroupLists();
        }
    }

    /**
     * Central refresh, called after nearly every change: it re-reads both snapshots, fixes the
     * active list, rebuilds the chips and the visible rows, toggles the empty state, and refreshes
     * the widgets. It needs the view, so callers must only use it while the fragment is attached
     * and its view exists.
     */
    private void loadData() {
        if (!isAdded()) return;
        allLists = PreferencesManager.loadTodoLists(requireContext());
        allTasks = PreferencesManager.loadTodoTasks(requireContext());

        // Always show a concrete list when there is one.
        if (activeListId == null || !listExists(activeListId)) {
            // The last list in saved order becomes active when the current one is missing or
            // unset; for example, with lists [A, B, C] and A deleted, C is shown. With no lists
            // activeListId becomes null.
            activeListId = allLists.isEmpty() ? null : allLists.get(allLists.size() - 1).getId();
        }

        setupListChips();
        applyFilter();

        View empty = requireView().findViewById(R.id.tvTodoEmpty);
        boolean hasLists = !allLists.isEmpty();
        // The empty message and the task list are mutually exclusive, and the choice depends on
        // whether any list exists, not on whether the active list has tasks.
        empty.setVisibility(hasLists ? View.GONE : View.VISIBLE);
        rvTodo.setVisibility(hasLists ? View.VISIBLE : View.GONE);
        // Keep the home-screen widget in sync with every change.
        com.io.iousd.widget.TodoWidgetProvider.refreshAllWidgets(requireContext());
    }

    /**
     * Linear scan over the current list snapshot comparing ids.
     */
    private boolean listExists(@NonNull String id) {
        for (TodoList l : allLists) if (l.getId().equals(id)) return true;
        return false;
    }

    /** Builds the list chips; group lists get their own background. */
    private void setupListChips() {
        ChipGroup group = requireView().findViewById(R.id.todoListChipGroup);
        group.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());

        for (TodoList list : allLists) {
            Chip chip = (Chip) inflater.inflate(R.layout.item_vehicle_chip, group, false);
            // Group lists get an extra people emoji after the name as well as a different
            // background color.
            chip.setText(list.isGroup()
                    ? list.getIcon() + " " + list.getName() + " 👥"
                    : list.getIcon() + " " + list.getName());
            if (list.isGroup()) {
                chip.setChipBackgroundColorResource(R.color.chip_choice_background_recurring);
            }
            chip.setChecked(list.getId().equals(activeListId));

            // Switching lists does not reload from storage; it only re-renders the chips and
            // re-filters the existing task snapshot.
            chip.setOnClickListener(v -> {
                activeListId = list.getId();
                setupListChips();
                applyFilter();
            });
            chip.setOnLongClickListener(v -> {
                showListManageDialog(list);
                return true;
            });
            group.addView(chip);
        }
    }

    /** Filters tasks for the active list, sorts (priority ↓, then newest first), and shows them. */
    private void applyFilter() {
        // Keeps the active list's tasks that are not soft-deleted; with no active list the result
        // is empty.
        ArrayList<TodoTask> visible = new ArrayList<>();
        for (TodoTask t : allTasks) {
            if (activeListId != null && activeListId.equals(t.getListId()) && !t.isDeleted()) {
                visible.add(t);
            }
        }
        // Sorts by priority rank descending, then by createdAt descending. For example, a low task
        // created today comes after a high task from last week, and two medium tasks are ordered
        // newest first.
        Collections.sort(visible, (a, b) -> {
            int pa = priorityRank(a.getPriority()), pb = priorityRank(b.getPriority());
            if (pa != pb) return pb - pa;                           // high → low
            return Long.compare(b.getCreatedAt(), a.getCreatedAt()); // newest first
        });
        adapter.setData(visible);
        // Re-layout after the frame so row heights follow the new data.
        rvTodo.post(() -> {
            if (isAdded()) rvTodo.requestLayout();
        });
    }

    /**
     * Maps the stored priority string to a sort rank; null or any unknown value ranks 0 and sorts
     * below low.
     */
    private static int priorityRank(@Nullable String p) {
        if ("high".equals(p)) return 3;
        if ("medium".equals(p)) return 2;
        if ("low".equals(p)) return 1;
        return 0; // none
    }

    /** Bold, start-aligned RTL custom title for an AlertDialog. */
    private void setRtlTitle(AlertDialog.Builder builder, String title) {
        TextView titleView = new TextView(requireContext());
        titleView.setText(title);
        titleView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary));
        titleView.setTextSize(18f);
        titleView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.START);
        titleView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        titleView.setPadding(pad, (int) (18 * getResources().getDisplayMetrics().density),
                pad, (int) (8 * getResources().getDisplayMetrics().density));
        builder.setCustomTitle(titleView);
    }

    /** Updates the reminder time text (12-hour clock with AM/PM). */
    private void updateNotifyTimeText(TextView timeView, int hour, int minute) {
        boolean am = hour < 12;
        int hr = hour % 12;
        if (hr == 0) hr = 12;
        timeView.setText(String.format(java.util.Locale.US, "\ud83d\udd50 %02d:%02d %s", hr, minute,
                AppLanguage.str(am ? R.string.time_am : R.string.time_pm)));
    }

    /**
     * A calendar day stored as UTC midnight — Google's date picker selects in UTC,
     * so a UTC-midnight epoch maps to the correct day regardless of the device's
     * time zone.
     */
    private static long utcMillisForYmd(int y, int m, int d) {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, m, d, 0, 0, 0);
        return c.getTimeInMillis();
    }

    /** Year/month/day of a UTC-midnight epoch (inverse of {@link #utcMillisForYmd}). */
    private static int[] ymdFromUtcMillis(long millis) {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        return new int[]{c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH),
                c.get(java.util.Calendar.DAY_OF_MONTH)};
    }

    /** Date + time picker (Google Material) chain for editing a single epoch-millis value. */
    private void showDateTimeEditor(long current, OnDateTimePicked callback) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(current);
        int hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
        int minute = cal.get(java.util.Calendar.MINUTE);

        MaterialDatePicker.Builder<Long> datePicker = MaterialDatePicker.Builder.datePicker();
        datePicker.setTitleText(AppLanguage.str(R.string.date));
        // Seed with the date's own UTC midnight.
        datePicker.setSelection(utcMillisForYmd(cal.get(java.util.Calendar.YEAR),
                cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH)));
        MaterialDatePicker<Long> picker = datePicker.build();
        picker.addOnPositiveButtonClickListener(sel -> {
            int[] ymd = ymdFromUtcMillis(sel);
            MaterialTimePicker time = new MaterialTimePicker.Builder()
                    .setTimeFormat(TimeFormat.CLOCK_12H)
                    .setHour(hour)
                    .setMinute(minute)
                    .setTitleText(AppLanguage.str(R.string.time))
                    .build();
            time.addOnPositiveButtonClickListener(v -> {
                java.util.Calendar result = java.util.Calendar.getInstance();
                // The picked day and time are combined in the device's local time zone, with
                // seconds and milliseconds zeroed.
                result.set(ymd[0], ymd[1], ymd[2], time.getHour(), time.getMinute(), 0);
                result.set(java.util.Calendar.MILLISECOND, 0);
                callback.onPicked(result.getTimeInMillis());
            });
            time.show(getParentFragmentManager(), "todo_created_time_picker");
        });
        picker.show(getParentFragmentManager(), "todo_created_date_picker");
    }

    /**
     * Receives the epoch milliseconds chosen by showDateTimeEditor.
     */
    private interface OnDateTimePicked { void onPicked(long millis); }

    // ─── List creation / join / manage ───────────────────────────────────────

    private void showCreateListDialog() {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_create_todo_list, null);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        EditText etName = view.findViewById(R.id.etTodoListName);
        ChipGroup iconGroup = view.findViewById(R.id.todoListIconChipGroup);
        // Passing null means no icon is preselected; when none is chosen on save, the notepad
        // emoji is used.
        IconPicker.populate(requireContext(), iconGroup, null, IconPicker.TODO_LIST_ICONS);

        Chip chipPersonal = view.findViewById(R.id.chipListPersonal);
        Chip chipGroup = view.findViewById(R.id.chipListGroup);
        TextView tvGroupHint = view.findViewById(R.id.tvTodoGroupHint);
        // The two type chips are kept mutually exclusive by hand, and the group hint is shown only
        // while the group chip is checked.
        View.OnClickListener typeClick = v -> {
            chipPersonal.setChecked(v == chipPersonal);
            chipGroup.setChecked(v == chipGroup);
            tvGroupHint.setVisibility(chipGroup.isChecked() ? View.VISIBLE : View.GONE);
        };
        chipPersonal.setOnClickListener(typeClick);
        chipGroup.setOnClickListener(typeClick);

        AlertDialog.Builder builder = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(builder, AppLanguage.str(R.string.new_list));
        builder.setView(view)
                .setPositiveButton(AppLanguage.str(R.string.btn_create), (d, w) -> {
                    // An empty or whitespace-only name stops creation with a toast.
                    String name = etName.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(requireContext(), AppLanguage.str(R.string.enter_list_name), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String icon = IconPicker.getSelected(iconGroup);
                    if (icon == null) icon = "📝";
                    if (chipGroup.isChecked()) {
                        String finalIcon = icon;
                        // Group list — the device name is sent to the server,
                        // so ask for it before creating.
                        promptDeviceNameIfNeeded(() -> createGroupListOnServer(name, finalIcon));
                    } else {
                        // A personal list exists only in local storage; it becomes the active list
                        // before the reload, so its chip appears checked.
                        TodoList list = new TodoList(name, icon, "personal");
                        PreferencesManager.addTodoList(requireContext(), list);
                        activeListId = list.getId();
                        loadData();
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /**
     * Group lists call the server and need a device display name. Prompts for the
     * name (pre-filled with the phone model) on first use, then proceeds.
     */
    private void promptDeviceNameIfNeeded(Runnable thenAction) {
        if (!PreferencesManager.getDeviceDisplayName(requireContext()).isEmpty()) {
            thenAction.run();
            return;
        }
        EditText etName = new EditText(requireContext());
        etName.setText(android.os.Build.MODEL); // pre-filled with the device model
        etName.setSelectAllOnFocus(true);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        etName.setPadding(pad, pad, pad, pad);
        AlertDialog.Builder b = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(b, AppLanguage.str(R.string.todo_name_title));
        b.setView(etName)
                .setPositiveButton(AppLanguage.str(R.string.btn_continue), (d, w) -> {
                    String name = etName.getText().toString().trim();
                    // The follow-up action reads the display name back from PreferencesManager, so
                    // the name is handed to UserNameUi before the action runs.
                    UserNameUi.applyName(requireContext(), name.isEmpty() ? android.os.Build.MODEL : name);
                    thenAction.run();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /** Creates a group list on the server; only a successful reply creates it locally. */
    private void createGroupListOnServer(String name, String icon) {
        String deviceId = PreferencesManager.getDeviceId(requireContext());
        String display = PreferencesManager.getDeviceDisplayName(requireContext());
        repository.todoCreateList(name, icon, deviceId, display, new DataRepository.DataCallback<TodoCreateListResponse>() {
            @Override
            public void onSuccess(TodoCreateListResponse r) {
                if (!isAdded()) return;
                if (!r.isSuccess()) {
                    Toast.makeText(requireContext(), AppLanguage.str(R.string.list_create_failed), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The local copy stores the server's list id and share code; syncOneGroupList
                // needs the server id and does nothing without it.
                TodoList list = new TodoList(name, icon, "group");
                list.setServerId(r.getListId());
                list.setShareCode(r.getCode());
                PreferencesManager.addTodoList(requireContext(), list);
                activeListId = list.getId();
                loadData();
                // Runs the first sync right away and then shows the share code, so the creator can
                // pass it on.
                syncOneGroupList(list);
                showShareCodeDialog(list); // show the code right after creation
            }
            @Override
            public void onFailure(String error) {
                if (isAdded()) Toast.makeText(requireContext(), AppLanguage.str(R.string.server_unreachable), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Shows a group list's share code in a large readable size, with share and copy. */
    private void showShareCodeDialog(TodoList list) {
        // Share sends the code as plain text to any app, and Copy puts it on the clipboard. The
        // code comes from the stored list, so it can be reopened later from the manage menu.
        if (!isAdded()) return;
        TextView tvCode = new TextView(requireContext());
        tvCode.setText(list.getShareCode());
        tvCode.setTextSize(28f);
        tvCode.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tvCode.setGravity(Gravity.CENTER);
        tvCode.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary));
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        tvCode.setPadding(pad, pad, pad, pad);
        AlertDialog.Builder b = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(b, AppLanguage.str(R.string.list_share_code_title, list.getName()));
        b.setView(tvCode)
                .setPositiveButton(AppLanguage.str(R.string.btn_share), (d, w) -> {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, list.getShareCode());
                    startActivity(Intent.createChooser(share, AppLanguage.str(R.string.share_code_chooser)));
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_copy), (d, w) -> {
                    android.content.ClipboardManager cm = (android.content.ClipboardManager)
                            requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    // getSystemService can return null, so the clipboard is only written when the
                    // manager exists; the toast is shown in either case.
                    if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("رمز القائمة", list.getShareCode()));
                    Toast.makeText(requireContext(), AppLanguage.str(R.string.code_copied), Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /**
     * Joining also sends the device display name, so it is collected first when it is missing.
     */
    private void showJoinListDialog() {
        promptDeviceNameIfNeeded(this::showJoinListDialogInner);
    }

    private void showJoinListDialogInner() {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_join_todo_list, null);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        EditText etCode = view.findViewById(R.id.etTodoJoinCode);

        AlertDialog.Builder builder = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(builder, AppLanguage.str(R.string.join_list_title));
        builder.setView(view)
                .setPositiveButton(AppLanguage.str(R.string.btn_join), (d, w) -> {
                    // The code is trimmed, and an empty code stops the join with a toast before
                    // any server call.
                    String code = etCode.getText().toString().trim();
                    if (code.isEmpty()) {
                        Toast.makeText(requireContext(), AppLanguage.str(R.string.enter_code), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    joinGroupListOnServer(code);
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /**
     * Joins a group list by share code. If the list already exists locally (re-join),
     * the local copy is opened instead of creating a duplicate.
     */
    private void joinGroupListOnServer(String code) {
        String deviceId = PreferencesManager.getDeviceId(requireContext());
        String display = PreferencesManager.getDeviceDisplayName(requireContext());
        repository.todoJoinList(code, deviceId, display, new DataRepository.DataCallback<TodoJoinListResponse>() {
            @Override
            public void onSuccess(TodoJoinListResponse r) {
                if (!isAdded()) return;
                if (!r.isSuccess()) {
                    Toast.makeText(requireContext(), AppLanguage.str(R.string.code_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Re-join: the list is already here — open it (and fill in a missing code).
                for (TodoList existing : allLists) {
                    if (existing.getServerId() != null && existing.getServerId() == r.getListId()) {
                        if (existing.getShareCode() == null || existing.getShareCode().isEmpty()) {
                            existing.setShareCode(r.getCode());
                            PreferencesManager.updateTodoList(requireContext(), existing);
                        }
                        activeListId = existing.getId();
                        loadData();
                        syncOneGroupList(existing); // pull changes right after joining
                        return;
                    }
                }
                // A new local group list takes its name and icon from the server reply rather than
                // from user input.
                TodoList list = new TodoList(r.getName(), r.getIcon(), "group");
                list.setServerId(r.getListId());
                list.setShareCode(r.getCode());
                PreferencesManager.addTodoList(requireContext(), list);
                activeListId = list.getId();
                loadData();
                syncOneGroupList(list); // load the list's existing tasks from the server
            }
            @Override
            public void onFailure(String error) {
                if (isAdded()) Toast.makeText(requireContext(), AppLanguage.str(R.string.server_unreachable), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Long-press a chip — management options depending on the list type. */
    private void showListManageDialog(TodoList list) {
        int idx = allLists.indexOf(list);
        boolean canForward = idx > 0;
        boolean canBackward = idx >= 0 && idx < allLists.size() - 1;
        java.util.List<String> optsList = new java.util.ArrayList<>();
        if (list.isGroup()) {
            optsList.add(AppLanguage.str(R.string.list_rename));
            optsList.add(AppLanguage.str(R.string.list_members));
            optsList.add(AppLanguage.str(R.string.list_show_share_code));
            optsList.add(AppLanguage.str(R.string.list_leave));
        } else {
            optsList.add(AppLanguage.str(R.string.list_rename));
            optsList.add(AppLanguage.str(R.string.list_delete));
        }
        int actionCount = optsList.size();
        if (canForward) optsList.add(AppLanguage.str(R.string.list_move_forward));
        if (canBackward) optsList.add(AppLanguage.str(R.string.list_move_backward));
        String[] opts = optsList.toArray(new String[0]);
        AlertDialog.Builder builder = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(builder, list.getIcon() + " " + list.getName());
        builder.setItems(opts, (d, which) -> {
            if (which < actionCount) {
                if (list.isGroup()) {
                    if (which == 0) showRenameListDialog(list);
                    else if (which == 1) showListMembersDialog(list);
                    else if (which == 2) showShareCodeDialog(list);
                    else confirmLeaveList(list);
                } else {
                    if (which == 0) showRenameListDialog(list);
                    else confirmDeleteList(list);
                }
            } else {
                // Indices at or above actionCount are move entries: the first one means forward
                // only when a forward entry exists; any other means backward.
                moveListOrder(list, canForward && which - actionCount == 0);
            }
        }).show();
    }

    /** Swaps a list with its neighbor in the saved order and persists. */
    private void moveListOrder(TodoList list, boolean up) {
        int idx = allLists.indexOf(list);
        if (idx < 0) return;
        int other = up ? idx - 1 : idx + 1;
        if (other < 0 || other >= allLists.size()) return;
        java.util.Collections.swap(allLists, idx, other);
        PreferencesManager.saveTodoLists(requireContext(), allLists);
        setupListChips();
    }

    /**
     * An empty name or an unchanged name does nothing. Personal lists are renamed locally; group
     * lists are renamed locally only after the server accepts the rename.
     */
    private void showRenameListDialog(TodoList list) {
        EditText etName = new EditText(requireContext());
        etName.setText(list.getName());
        etName.setSelection(etName.getText().length());
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        etName.setPadding(pad, pad, pad, pad);

        AlertDialog.Builder b = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(b, AppLanguage.str(R.string.rename_list_title));
        b.setView(etName)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, w) -> {
                    String name = etName.getText().toString().trim();
                    if (name.isEmpty() || name.equals(list.getName())) return;
                    if (!list.isGroup()) {
                        list.setName(name);
                        PreferencesManager.updateTodoList(requireContext(), list);
                        loadData();
                        return;
                    }
                    // Group list — rename needs server approval.
                    String deviceId = PreferencesManager.getDeviceId(requireContext());
                    repository.todoRenameList(list.getServerId(), deviceId, name, new DataRepository.DataCallback<TodoBasicResponse>() {
                        @Override
                        public void onSuccess(TodoBasicResponse response) {
                            if (!isAdded()) return;
                            if (response != null && response.isSuccess()) {
                                list.setName(name);
                                PreferencesManager.updateTodoList(requireContext(), list);
                                loadData();
                            } else {
                                Toast.makeText(requireContext(), AppLanguage.str(R.string.rename_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onFailure(String error) {
                            if (isAdded()) Toast.makeText(requireContext(), AppLanguage.str(R.string.server_unreachable), Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /** Edit a subtask's title and its edit date/time. */
    private void showEditSubtaskTitleDialog(TodoSubtask st, Runnable onUpdate) {
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (20 * density);
        android.widget.LinearLayout container = new android.widget.LinearLayout(requireContext());
        container.setOrientation(android.widget.LinearLayout.VERTICAL);
        container.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        container.setPadding(pad, pad, pad, pad);

        EditText etTitle = new EditText(requireContext());
        etTitle.setText(st.getTitle());
        etTitle.setSelection(etTitle.getText().length());
        container.addView(etTitle);

        TextView tvHint = new TextView(requireContext());
        tvHint.setText(AppLanguage.str(R.string.dialog_add_todo_text));
        tvHint.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary));
        tvHint.setTextSize(12f);
        android.widget.LinearLayout.LayoutParams hLp = new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        hLp.topMargin = (int) (14 * density);
        hLp.bottomMargin = (int) (4 * density);
        tvHint.setLayoutParams(hLp);
        container.addView(tvHint);

        // Date — tap opens the Google date + time picker chain.
        final long[] createdMillis = {st.getCreatedAt()};
        TextView tvDate = new TextView(requireContext());
        tvDate.setText(AppDateFormat.dateTime(createdMillis[0]));
        tvDate.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary));
        tvDate.setBackgroundResource(R.drawable.edit_text_bg);
        int dpad = (int) (12 * density);
        tvDate.setPadding(dpad, dpad, dpad, dpad);
        tvDate.setClickable(true);
        tvDate.setFocusable(true);
        tvDate.setOnClickListener(v -> showDateTimeEditor(createdMillis[0], millis -> {
            createdMillis[0] = millis;
            tvDate.setText(AppDateFormat.dateTime(millis));
        }));
        container.addView(tvDate);

        AlertDialog.Builder b = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(b, AppLanguage.str(R.string.edit_subtask));
        b.setView(container)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, w) -> {
                    String newTitle = etTitle.getText().toString().trim();
                    if (newTitle.isEmpty()) return;
                    st.setTitle(newTitle);
                    // Marked as edited only when the date was actually changed.
                    st.setUpdatedAt(createdMillis[0] == st.getCreatedAt() ? st.getCreatedAt() : createdMillis[0]);
                    onUpdate.run();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /** Shows the list's members via the shared MembersUi. */
    private void showListMembersDialog(TodoList list) {
        if (list.getServerId() == null) return;
        com.io.iousd.util.MembersUi.show(requireContext(), "todo", list.getServerId(),
                n -> AppLanguage.str(R.string.list_members_title, list.getName(), n), null);
    }

    /**
     * Deleting a personal list cancels its task alarms and images first, then removes the list.
     * The active id is cleared so loadData picks another list.
     */
    private void confirmDeleteList(TodoList list) {
        AlertDialog.Builder b = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(b, AppLanguage.str(R.string.delete_list_title));
        b.setMessage(AppLanguage.str(R.string.delete_list_message, list.getName()))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete), (d, w) -> {
                    // Runs before the delete and reload, while allTasks still holds the list's
                    // tasks.
                    cancelAllTaskAlarms(list.getId());
                    PreferencesManager.deleteTodoListById(requireContext(), list.getId());
                    if (list.getId().equals(activeListId)) activeListId = null;
                    loadData();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /**
     * "Leave list" — tells the server, then removes the list from this device.
     * Local data is cleared only after the server replies; if the request fails,
     * nothing is removed.
     */
    private void confirmLeaveList(TodoList list) {
        AlertDialog.Builder b = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(b, AppLanguage.str(R.string.leave_list_title));
        b.setMessage(AppLanguage.str(R.string.leave_list_message, list.getName()))
                .setPositiveButton(AppLanguage.str(R.string.btn_leave), (d, w) -> leaveGroupListOnServer(list))
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /** Signals the server, then removes the list + its tasks from this device. */
    private void leaveGroupListOnServer(TodoList list) {
        // A list without a server id was never registered on the server, so there is nothing to
        // leave.
        if (list.getServerId() == null) return;
        String deviceId = PreferencesManager.getDeviceId(requireContext());
        repository.todoLeaveList(list.getServerId(), deviceId, new DataRepository.DataCallback<TodoBasicResponse>() {
            @Override
            public void onSuccess(TodoBasicResponse response) {
                // Local data is removed only when the server reports success, or that this
                // device is no longer a member.
                if (!isAdded()) return;
                // Besides success, a not_a_member error also removes the list locally, since the
                // server no longer counts this device as a member; any other error keeps
                // everything.
                if (!response.isSuccess() && !"not_a_member".equals(response.getError())) {
                    Toast.makeText(requireContext(), AppLanguage.str(R.string.leave_list_failed), Toast.LENGTH_SHORT).show();
                    return;
                }
                cancelAllTaskAlarms(list.getId());
                PreferencesManager.deleteTodoListById(requireContext(), list.getId());
                if (list.getId().equals(activeListId)) activeListId = null;
                loadData();
            }
            @Override
            public void onFailure(String error) {
                if (isAdded()) Toast.makeText(requireContext(), AppLanguage.str(R.string.leave_list_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Removing/deleting a list drops its tasks — they must not notify anymore. */
    private void cancelAllTaskAlarms(@NonNull String listId) {
        for (TodoTask t : allTasks) {
            if (listId.equals(t.getListId())) {
                TodoAlarmScheduler.cancel(requireContext(), t.getId());
                // The list's local images go with it.
                TodoImageStorage.deleteAllFor(t);
            }
        }
    }

    // ─── Sync with the server (group lists) ──────────────────────────────────

    /** Syncs every group list (pull + push pendingPush) when entering/refreshing the tab. */
    private void syncAllGroupLists() {
        if (!isAdded()) return;
        for (TodoList list : allLists) {
            if (list.isGroup()) syncOneGroupList(list);
        }
    }

    /** Delta-syncs a single group list against the server. */
    private void syncOneGroupList(TodoList list) {
        if (!isAdded() || list.getServerId() == null) return;

        // Collect this list's tasks waiting to be pushed.
        ArrayList<com.io.iousd.data.model.TodoSyncPushTask> pushTasks = new ArrayList<>();
        for (TodoTask t : allTasks) {
            // Only tasks of this list that are flagged pendingPush are included; soft-deleted
            // tasks keep their flag and are sent too.
            if (list.getId().equals(t.getListId()) && t.isPendingPush()) {
                pushTasks.add(new com.io.iousd.data.model.TodoSyncPushTask(t));
            }
        }
        String pushJson = new com.google.gson.Gson().toJson(pushTasks);
        String since = list.getLastSyncWatermark() != null ? list.getLastSyncWatermark() : "";
        String deviceId = PreferencesManager.getDeviceId(requireContext());

        repository.todoSync(list.getServerId(), deviceId, since, pushJson, new DataRepository.DataCallback<TodoSyncResponse>() {
            @Override
            public void onSuccess(TodoSyncResponse response) {
                if (!isAdded()) return;
                if (response == null || !response.isSuccess()) {
                    // Premium required — stay silent.
                    if (response != null && "premium_required".equals(response.getError())) {
                        return;
                    }
                    // Membership was revoked — drop the list locally and tell the user.
                    if (response != null && "not_a_member".equals(response.getError())) {
                        TodoSyncEngine.onRemovedFromList(requireContext(), list);
                        Toast.makeText(requireContext(),
                                AppLanguage.str(R.string.todo_removed_from_list_title, list.getName()),
                                Toast.LENGTH_LONG).show();
                        loadData();
                        return;
                    }
                    String err = response != null ? response.getError() : AppLanguage.str(R.string.empty_response);
                    Toast.makeText(requireContext(),
                            AppLanguage.str(R.string.list_sync_failed, list.getName(), err), Toast.LENGTH_LONG).show();
                    return;
                }
                // Push succeeded → clear its pendingPush flags.
                ArrayList<String> clientIds = new ArrayList<>();
                for (com.io.iousd.data.model.TodoSyncPushTask pt : pushTasks) clientIds.add(pt.getClientId());
                TodoSyncEngine.clearPendingPush(requireContext(), clientIds);
                // Merge server changes.
                applySyncedTasks(list, response);
            }
            @Override
            public void onFailure(String error) {
                if (isAdded()) Toast.makeText(requireContext(),
                        AppLanguage.str(R.string.list_sync_failed, list.getName(), error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Merges the tasks that came back from the server into local storage and surfaces group notices. */
    private void applySyncedTasks(TodoList list, TodoSyncResponse response) {
        if (!isAdded() || response == null || !response.isSuccess()) return;
        // Merge + detect changes via the shared engine.
        List<TodoSyncEngine.ChangeNotice> notices = TodoSyncEngine.applyAndDetectChanges(
                requireContext(), list, response.getTasks());

        list.setLastSyncWatermark(response.getNextSince());
        // If the list was renamed on the server — take the new name.
        if (response.getListName() != null && !response.getListName().equals(list.getName())) {
            list.setName(response.getListName());
        }
        PreferencesManager.updateTodoList(requireContext(), list);

        loadData();

        // Post change notifications only when another list is open
        // (this list is already visible in the page).
        if (!list.getId().equals(activeListId)) {
            TodoSyncEngine.postChangeNotifications(requireContext(), notices);
        }
    }

    // ─── Add / edit a task (AlertDialog — it opens from the floating button on the list page) ─

    private void showAddTaskDialog(@Nullable TodoTask existing) {
        // Closing an older dialog first keeps the shared pending* image fields bound to a single
        // dialog; the identity check in the dismiss listener stops the old dialog from clearing
        // them afterwards.
        if (activeAddDialog != null && activeAddDialog.isShowing()) {
            activeAddDialog.dismiss();
        }
        if (activeListId == null) return;

        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_add_todo, null);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // Created-date row (editable) — tap opens the Google date + time picker chain.
        // Edit-time info row — shown only when the task was edited.
        TextView tvCreatedAt = view.findViewById(R.id.tvTodoCreatedAt);
        TextView tvUpdatedInfo = view.findViewById(R.id.tvTodoUpdatedInfo);
        // A new task starts from "now".
        long initialCreated = existing != null ? existing.getCreatedAt() : System.currentTimeMillis();
        final long[] createdMillis = {initialCreated};
        tvCreatedAt.setText(AppDateFormat.dateTime(createdMillis[0]));
        tvCreatedAt.setOnClickListener(v -> showDateTimeEditor(createdMillis[0], millis -> {
            createdMillis[0] = millis;
            tvCreatedAt.setText(AppDateFormat.dateTime(millis));
        }));
        // The edited line appears only when updatedAt differs from createdAt.
        if (existing != null && existing.getUpdatedAt() != existing.getCreatedAt()) {
            tvUpdatedInfo.setText(AppLanguage.str(R.string.edited_at,
                    AppDateFormat.dateTime(existing.getUpdatedAt())));
            tvUpdatedInfo.setVisibility(View.VISIBLE);
        }

        EditText etTitle = view.findViewById(R.id.etTodoTitle);
        EditText etNotes = view.findViewById(R.id.etTodoNotes);
        Chip chipLow = view.findViewById(R.id.chipPriorityLow);
        Chip chipMedium = view.findViewById(R.id.chipPriorityMedium);
        Chip chipHigh = view.findViewById(R.id.chipPriorityHigh);
        CheckBox cbHasDueDate = view.findViewById(R.id.cbTodoHasDueDate);
        TextView tvDueDate = view.findViewById(R.id.tvTodoDueDate);
        CheckBox cbNotify = view.findViewById(R.id.cbTodoNotify);
        TextView tvNotifyTime = view.findViewById(R.id.tvTodoNotifyTime);
        ImageView ivImagePreview = view.findViewById(R.id.ivTodoImagePreview);
        TextView btnPickImage = view.findViewById(R.id.btnTodoPickImage);
        TextView btnRemoveImage = view.findViewById(R.id.btnTodoRemoveImage);

        // Image — camera or gallery — shown as a preview with remove.
        pendingImagePreview = ivImagePreview;
        pendingRemoveImageButton = btnRemoveImage;
        pendingImagePath = existing != null ? existing.getImagePath() : null;
        if (pendingImagePath != null && !pendingImagePath.isEmpty()) {
            Glide.with(this).load(new File(pendingImagePath)).into(ivImagePreview);
            ivImagePreview.setVisibility(View.VISIBLE);
            btnRemoveImage.setVisibility(View.VISIBLE);
        } else if (existing != null && existing.getImageUrl() != null && !existing.getImageUrl().isEmpty()) {
            // Synced task without a local copy — show the cloud image.
            Glide.with(this).load(existing.getImageUrl()).into(ivImagePreview);
            ivImagePreview.setVisibility(View.VISIBLE);
        }
        // Clears any subtask target so the pick goes to the task's main image.
        btnPickImage.setOnClickListener(v -> {
            pendingImageTargetSubtask = null;
            showImageSourceChooser();
        });
        // Removing only clears the dialog state; the old file is deleted on Save when the path
        // differs from the task's stored one, and Cancel keeps it.
        btnRemoveImage.setOnClickListener(v -> {
            pendingImagePath = null; // old file deleted on save
            ivImagePreview.setVisibility(View.GONE);
            btnRemoveImage.setVisibility(View.GONE);
        });

        // Subtasks — shown one per line; "add" keeps the dialog open.
        final java.util.List<TodoSubtask> subtasks = new java.util.ArrayList<>();
        // Images of the loaded subtasks, to delete old files if replaced/removed on save.
        final java.util.Map<String, String> originalSubImages = new java.util.HashMap<>();
        if (existing != null) {
            for (TodoSubtask st : existing.getSubtasks()) {
                subtasks.add(new TodoSubtask(st));
                originalSubImages.put(st.getId(), st.getImagePath());
            }
        }
        LinearLayout subtasksContainer = view.findViewById(R.id.subtasksContainer);
        EditText etNewSubtask = view.findViewById(R.id.etNewSubtask);
        ImageButton btnAddSubtask = view.findViewById(R.id.btnAddSubtask);

        // Re-renders all subtask rows; run again after every change.
        final Runnable[] refreshRef = new Runnable[1];
        refreshRef[0] = () -> {
            // Re-sorted by DISPLAY_ORDER on every render, so a priority change can move a row.
            java.util.Collections.sort(subtasks, com.io.iousd.data.model.TodoSubtask.DISPLAY_ORDER);
            subtasksContainer.removeAllViews();
            for (TodoSubtask st : subtasks) {
                View row = LayoutInflater.from(requireContext()).inflate(R.layout.item_todo_subtask_row, subtasksContainer, false);
                row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                TextView tvTitle = row.findViewById(R.id.tvSubtaskTitle);
                TextView tvAdded = row.findViewById(R.id.tvSubtaskAdded);
                TextView tvUpdated = row.findViewById(R.id.tvSubtaskUpdated);
                android.widget.CheckBox cbDone = row.findViewById(R.id.cbSubtaskDone);
                View vPri = row.findViewById(R.id.vSubtaskPriority);
                ImageButton btnImg = row.findViewById(R.id.btnSubtaskImage);
                ImageButton btnDel = row.findViewById(R.id.btnDeleteSubtask);

                tvTitle.setText(st.getTitle());
                tvAdded.setText(AppLanguage.str(R.string.added_at, AppDateFormat.dateTime(st.getCreatedAt())));
                // Updated-time row only for subtasks that were actually edited.
                if (st.getUpdatedAt() != st.getCreatedAt()) {
                    tvUpdated.setVisibility(View.VISIBLE);
                    tvUpdated.setText(AppLanguage.str(R.string.edited_at, AppDateFormat.dateTime(st.getUpdatedAt())));
                } else {
                    tvUpdated.setVisibility(View.GONE);
                }

                // Done toggle — in edit mode
                tvTitle.setPaintFlags(st.isDone()
                        ? tvTitle.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
                        : tvTitle.getPaintFlags() & ~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                cbDone.setChecked(st.isDone());
                // Attached after setChecked so the initial state does not fire it; a toggle
                // updates only the subtask and its strike-through, without a full re-render.
                cbDone.setOnCheckedChangeListener((b, checked) -> {
                    st.setDone(checked);
                    tvTitle.setPaintFlags(checked
                            ? tvTitle.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
                            : tvTitle.getPaintFlags() & ~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                });

                // Priority — tap to choose from a menu
                vPri.setBackgroundResource("high".equals(st.getPriority()) ? R.drawable.bg_dot_red
                        : "medium".equals(st.getPriority()) ? R.drawable.bg_dot_yellow : R.drawable.bg_dot_green);
                View.OnClickListener pickPriority = v -> {
                    PopupMenu pm = new PopupMenu(requireContext(), v);
                    pm.getMenu().add(0, 0, 0, AppLanguage.str(R.string.priority_low));
                    pm.getMenu().add(0, 1, 1, AppLanguage.str(R.string.priority_medium));
                    pm.getMenu().add(0, 2, 2, AppLanguage.str(R.string.priority_high));
                    pm.setOnMenuItemClickListener(item -> {
                        // Menu item ids map 0 to low, 1 to medium and 2 to high, then the rows are
                        // rebuilt.
                        st.setPriority(item.getItemId() == 2 ? "high" : item.getItemId() == 1 ? "medium" : "low");
                        refreshRef[0].run();
                        return true;
                    });
                    pm.show();
                };
                vPri.setOnClickListener(pickPriority);
                tvTitle.setOnClickListener(pickPriority);

                // Edit subtask text + date — long-press the row or its title.
                View.OnLongClickListener editTitle = v -> {
                    showEditSubtaskTitleDialog(st, refreshRef[0]);
                    return true;
                };
                row.setOnLongClickListener(editTitle);
                tvTitle.setOnLongClickListener(editTitle);

                // Image — camera shown by default; existing image: view / replace / remove.
                boolean subHasImage = (st.getImagePath() != null && !st.getImagePath().isEmpty())
                        || (st.getImageUrl() != null && !st.getImageUrl().isEmpty());
                btnImg.setVisibility(View.VISIBLE);
                btnImg.setImageResource(subHasImage ? android.R.drawable.ic_menu_gallery : R.drawable.mdi_camera);
                btnImg.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(),
                        subHasImage ? R.color.fuel_orange : R.color.text_tertiary)));
                btnImg.setOnClickListener(v -> {
                    // Without an image the button goes straight to the camera and gallery chooser
                    // for this subtask.
                    if (!subHasImage) {
                        pendingImageTargetSubtask = st;
                        showImageSourceChooser();
                        return;
                    }
                    PopupMenu pm = new PopupMenu(requireContext(), v);
                    pm.getMenu().add(0, 0, 0, AppLanguage.str(R.string.image_view));
                    pm.getMenu().add(0, 1, 1, AppLanguage.str(R.string.image_replace));
                    pm.getMenu().add(0, 2, 2, AppLanguage.str(R.string.image_remove));
                    pm.setOnMenuItemClickListener(item -> {
                        if (item.getItemId() == 0) {
                            showImagePreview(st.getImagePath(), st.getImageUrl());
                        } else if (item.getItemId() == 1) {
                            pendingImageTargetSubtask = st;
                            showImageSourceChooser();
                        } else {
                            // Clears both the path and the URL; the old local file is deleted on
                            // Save through originalSubImages.
                            st.setImagePath(null); // file deleted on save
                            st.setImageUrl(null);  // cloud copy discarded with it
                            refreshRef[0].run();
                        }
                        return true;
                    });
                    pm.show();
                });

                btnDel.setVisibility(View.VISIBLE);
                // Removes the subtask from the dialog's list only; storage changes on Save.
                btnDel.setOnClickListener(v -> {
                    subtasks.remove(st);
                    refreshRef[0].run();
                });

                subtasksContainer.addView(row);
            }
        };

        // Lets applyPickedImage re-render these rows after an image is applied to a subtask.
        pendingSubtaskRefresh = refreshRef[0];
        refreshRef[0].run();

        // An empty title is ignored; the dialog stays open so several subtasks can be added in a
        // row.
        btnAddSubtask.setOnClickListener(v -> {
            String title = etNewSubtask.getText().toString().trim();
            if (title.isEmpty()) return;
            subtasks.add(new TodoSubtask(title));
            etNewSubtask.setText("");
            refreshRef[0].run(); // dialog stays open
        });

        // Priority — an exclusive chip group; low by default.
        View.OnClickListener prioClick = v -> {
            chipLow.setChecked(v == chipLow);
            chipMedium.setChecked(v == chipMedium);
            chipHigh.setChecked(v == chipHigh);
        };
        chipLow.setOnClickListener(prioClick);
        chipMedium.setOnClickListener(prioClick);
        chipHigh.setOnClickListener(prioClick);
        chipLow.setChecked(true);

        // Reminder time (only when "reminder" is on) — default 10:00 AM, but editable.
        final int[] notifyTime = {existing != null ? existing.getNotifyHour() : 10,
                existing != null ? existing.getNotifyMinute() : 0};
        updateNotifyTimeText(tvNotifyTime, notifyTime[0], notifyTime[1]);
        tvNotifyTime.setOnClickListener(v -> {
            MaterialTimePicker time = new MaterialTimePicker.Builder()
                    .setTimeFormat(TimeFormat.CLOCK_12H)
                    .setHour(notifyTime[0])
                    .setMinute(notifyTime[1])
                    .setTitleText(AppLanguage.str(R.string.choose_reminder_time))
                    .build();
            time.addOnPositiveButtonClickListener(v2 -> {
                notifyTime[0] = time.getHour();
                notifyTime[1] = time.getMinute();
                updateNotifyTimeText(tvNotifyTime, notifyTime[0], notifyTime[1]);
            });
            time.show(getParentFragmentManager(), "todo_notify_time_picker");
        });
        // Checking the reminder box asks for the notification permission on Android 13 and above
        // and shows the time row; unchecking hides it.
        cbNotify.setOnCheckedChangeListener((b, checked) -> {
            // Android 13+ blocks notifications until the user allows POST_NOTIFICATIONS.
            if (checked) requestNotificationPermissionIfNeeded();
            tvNotifyTime.setVisibility(checked ? View.VISIBLE : View.GONE);
        });

        // Due date — default = today; tap opens a Google date picker.
        tvDueDate.setText(AppDateFormat.today());
        tvDueDate.setOnClickListener(v -> {
            MaterialDatePicker.Builder<Long> dp = MaterialDatePicker.Builder.datePicker();
            dp.setTitleText(AppLanguage.str(R.string.due_date));
            // The current text is parsed to seed the picker; if parsing fails, the picker opens
            // without a preset selection.
            java.util.Date cur = AppDateFormat.parse(tvDueDate.getText().toString());
            if (cur != null) {
                java.util.Calendar c = java.util.Calendar.getInstance();
                c.setTime(cur);
                dp.setSelection(utcMillisForYmd(c.get(java.util.Calendar.YEAR),
                        c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH)));
            }
            MaterialDatePicker<Long> picker = dp.build();
            picker.addOnPositiveButtonClickListener(sel -> {
                // The picker reports UTC-midnight millis — read the fields in UTC
                // (the device-TZ Calendar would shift the day for users east of UTC).
                int[] ymd = ymdFromUtcMillis(sel);
                java.util.Calendar out = java.util.Calendar.getInstance();
                // Only the date fields are set, and the formatted output shows the date alone.
                out.set(ymd[0], ymd[1], ymd[2]);
                tvDueDate.setText(AppDateFormat.format(out.getTime()));
            });
            picker.show(getParentFragmentManager(), "todo_due_date_picker");
        });

        // Due-date: unchecked ⇒ open-ended — no due date, so no reminder either.
        cbHasDueDate.setOnCheckedChangeListener((b, checked) -> {
            tvDueDate.setVisibility(checked ? View.VISIBLE : View.GONE);
            cbNotify.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (!checked) {
                cbNotify.setChecked(false);
                tvNotifyTime.setVisibility(View.GONE);
            }
        });

        // Fill the editing data.
        if (existing != null) {
            etTitle.setText(existing.getTitle());
            etNotes.setText(existing.getNotes());
            if ("medium".equals(existing.getPriority())) { chipLow.setChecked(false); chipMedium.setChecked(true); }
            else if ("high".equals(existing.getPriority())) { chipLow.setChecked(false); chipHigh.setChecked(true); }
            if (existing.getDueDate() != null && !existing.getDueDate().isEmpty()) {
                cbHasDueDate.setChecked(true);
                // AppDateFormat.display converts the stored due-date string to the text shown in
                // the row.
                tvDueDate.setText(AppDateFormat.display(existing.getDueDate()));
                tvDueDate.setVisibility(View.VISIBLE);
                cbNotify.setVisibility(View.VISIBLE);
                cbNotify.setChecked(existing.isNotifyEnabled());
                tvNotifyTime.setVisibility(existing.isNotifyEnabled() ? View.VISIBLE : View.GONE);
            }
        }

        AlertDialog.Builder builder = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(builder, AppLanguage.str(existing != null ? R.string.edit_task : R.string.add_task));
        builder.setView(view)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (dlg, which) -> {
                    // An empty title stops the save with a toast; nothing is written.
                    String title = etTitle.getText().toString().trim();
                    if (title.isEmpty()) {
                        Toast.makeText(requireContext(), AppLanguage.str(R.string.enter_task_title), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Image was replaced/removed — drop the old file, and clear the stale
                    // cloud URL too.
                    final boolean imageChanged = existing == null
                            ? pendingImagePath != null
                            : !(existing.getImagePath() == null
                                    ? pendingImagePath == null : existing.getImagePath().equals(pendingImagePath));
                    if (existing != null && existing.getImagePath() != null && imageChanged) {
                        TodoImageStorage.delete(existing.getImagePath());
                    }

                    // An existing task is edited in place; a new one goes into the list that is
                    // active at save time.
                    TodoTask task = existing != null ? existing : new TodoTask(activeListId, title);
                    task.setTitle(title);
                    String notes = etNotes.getText().toString().trim();
                    task.setNotes(notes.isEmpty() ? null : notes);
                    // Stores the checked chip's priority; with no chip checked, priority is null.
                    task.setPriority(chipLow.isChecked() ? "low"
                            : chipMedium.isChecked() ? "medium"
                            : chipHigh.isChecked() ? "high" : null);
                    task.setDueDate(cbHasDueDate.isChecked() ? tvDueDate.getText().toString() : null);
                    // The reminder is stored as enabled only when a due date is set and the
                    // reminder box is checked; the hour and minute are stored either way.
                    task.setNotifyEnabled(cbHasDueDate.isChecked() && cbNotify.isChecked());
                    task.setNotifyHour(notifyTime[0]);
                    task.setNotifyMinute(notifyTime[1]);
                    task.setImagePath(pendingImagePath); // local copy kept only on this device
                    if (imageChanged) task.setImageUrl(null); // replaced image — discard stale cloud URL
                    // A kept subtask whose image was replaced or removed — delete the old file.
                    for (TodoSubtask st : subtasks) {
                        String original = originalSubImages.get(st.getId());
                        if (original != null && !original.equals(st.getImagePath())) {
                            TodoImageStorage.delete(original);
                        }
                    }
                    task.setSubtasks(subtasks);
                    // updatedAt moves only when the date was changed by hand.
                    task.setUpdatedAt(createdMillis[0] == initialCreated
                            ? task.getCreatedAt() : createdMillis[0]);
                    // Flagged for every list type; only group list syncs read the flag.
                    task.setPendingPush(true);

                    if (existing != null) {
                        PreferencesManager.updateTodoTask(requireContext(), task);
                    } else {
                        PreferencesManager.addTodoTask(requireContext(), task);
                    }
                    // Reschedule the reminder.
                    TodoAlarmScheduler.cancel(requireContext(), task.getId());
                    if (task.isNotifyEnabled() && !task.isDone()) {
                        TodoAlarmScheduler.schedule(requireContext(), task);
                    }
                    loadData();
                    if (existing == null) adapter.ensurePendingExpanded(); // new task — keep its section expanded
                    // The task is pushed first; an upload that succeeds later stores its URL and
                    // flags the task again so the next sync sends the URL.
                    pushIfGroupTask(task);
                    // Upload a new main image (group lists only).
                    if (imageChanged && pendingImagePath != null) uploadTaskImageIfNeeded(task);
                    // Upload local subtask images that have no cloud copy yet.
                    for (TodoSubtask st : task.getSubtasks()) {
                        if (st.getImagePath() != null && !st.getImagePath().isEmpty()
                                && st.getImageUrl() == null) {
                            uploadSubtaskImageIfNeeded(task, st);
                        }
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);
        // Delete is offered only when editing, and it asks for confirmation before deleting.
        if (existing != null) {
            builder.setNeutralButton(AppLanguage.str(R.string.btn_delete), (dlg, w) -> confirmDeleteTask(existing));
        }

        AlertDialog dialog = builder.create();
        // Dismiss clears the pending image state and the dialog reference only when this dialog is
        // still the current one; the external dismissal callback runs in every case.
        dialog.setOnDismissListener(dialog1 -> {
            // The identity check stops a late dismiss of an older dialog from clearing the
            // image state and the reference of a newer one.
            if (activeAddDialog == dialog) {
                pendingImagePreview = null;
                pendingRemoveImageButton = null;
                pendingImageTargetSubtask = null;
                pendingSubtaskRefresh = null;
                activeAddDialog = null;
            }
            if (onAnyDialogDismissed != null) onAnyDialogDismissed.run();
        });
        // Assigned before show() so the identity check in the dismiss listener matches.
        activeAddDialog = dialog;
        dialog.show();
    }

    /**
     * Checkbox press — done/undone. On a group list it is marked pendingPush
     * and pushed on the next sync.
     */
    private void toggleTaskDone(TodoTask task, boolean done) {
        task.setDone(done);
        task.setDoneDate(done ? AppDateFormat.today() : null);
        task.setDoneByName(done ? PreferencesManager.getDeviceDisplayName(requireContext()) : null);
        task.setPendingPush(true);
        PreferencesManager.updateTodoTask(requireContext(), task);
        // Done → stop future reminders for this task.
        if (done) {
            // Besides the alarm, any posted notification whose id is the task id's hashCode is
            // removed.
            TodoAlarmScheduler.cancel(requireContext(), task.getId());
            androidx.core.app.NotificationManagerCompat.from(requireContext())
                    .cancel(task.getId().hashCode());
        }
        loadData();
        pushIfGroupTask(task);
    }

    /** Toggles a subtask and saves/pushes its task. */
    private void toggleSubtaskDone(TodoTask task, TodoSubtask subtask, boolean done) {
        subtask.setDone(done);
        task.setPendingPush(true);
        PreferencesManager.updateTodoTask(requireContext(), task);
        loadData();
        pushIfGroupTask(task);
    }

    /** For a group list task — sync now and queue a retry. */
    private void pushIfGroupTask(TodoTask task) {
        TodoList list = findList(task.getListId());
        if (list != null && list.isGroup()) {
            syncOneGroupList(list);
            enqueueGroupSyncRetry();
        }
    }

    /** Queues a sync with WorkManager for when a network connection is available. */
    private void enqueueGroupSyncRetry() {
        androidx.work.WorkManager.getInstance(requireContext().getApplicationContext())
                .enqueue(new androidx.work.OneTimeWorkRequest.Builder(com.io.iousd.util.TodoSyncWorker.class)
                        .setConstraints(com.io.iousd.util.TodoSyncWorker.networkConstraints())
                        .build());
    }

    /** Uploads a group task's local image; on success stores its URL and queues a sync. */
    private void uploadTaskImageIfNeeded(TodoTask task) {
        TodoList list = findList(task.getListId());
        if (list == null || !list.isGroup() || list.getServerId() == null) return;
        String path = task.getImagePath();
        if (path == null || path.isEmpty()) return;
        java.io.File file = new java.io.File(path);
        if (!file.exists()) return;
        String taskId = task.getId();
        int serverId = list.getServerId();
        android.content.Context appCtx = requireContext().getApplicationContext();
        String deviceId = PreferencesManager.getDeviceId(appCtx);
        repository.todoUploadImage(serverId, deviceId, file,
                new DataRepository.DataCallback<com.io.iousd.data.model.TodoUploadImageResponse>() {
                    @Override
                    public void onSuccess(com.io.iousd.data.model.TodoUploadImageResponse r) {
                        // A failed upload, or one without a URL, is ignored and the image stays
                        // local.
                        if (r == null || !r.isSuccess() || r.getUrl() == null) return;
                        java.util.List<TodoTask> all = PreferencesManager.loadTodoTasks(appCtx);
                        TodoTask target = null;
                        for (TodoTask t : all) {
                            if (t.getId().equals(taskId)) { target = t; break; }
                        }
                        if (target == null) return;
                        // The local image was replaced in the meantime — stale URL, ignore.
                        if (!path.equals(target.getImagePath())) return;
                        target.setImageUrl(r.getUrl());
                        // The URL is saved locally and the task is flagged, then a sync job is
                        // queued to send it.
                        target.setPendingPush(true); // the next sync writes the URL to the server
                        PreferencesManager.updateTodoTask(appCtx, target);
                        androidx.work.WorkManager.getInstance(appCtx).enqueue(
                                new androidx.work.OneTimeWorkRequest.Builder(
                                        com.io.iousd.util.TodoSyncWorker.class)
                                        .setConstraints(
                                                com.io.iousd.util.TodoSyncWorker.networkConstraints())
                                        .build());
                        // The reload runs only while the fragment is attached; storage has been
                        // updated either way.
                        if (isAdded()) loadData();
                    }
                    @Override
                    public void onFailure(String error) {
                        // Silent — the image stays local.
                    }
                });
    }

    /** Looks a task up by id from the current snapshot. */
    @Nullable
    private TodoTask findTaskById(@NonNull String taskId) {
        for (TodoTask t : allTasks) if (t.getId().equals(taskId)) return t;
        return null;
    }

    /** Uploads a group subtask's local image; on success stores its URL and queues a sync. */
    private void uploadSubtaskImageIfNeeded(TodoTask task, TodoSubtask subtask) {
        TodoList list = findList(task.getListId());
        if (list == null || !list.isGroup() || list.getServerId() == null) return;
        String path = subtask.getImagePath();
        if (path == null || path.isEmpty()) return;
        java.io.File file = new java.io.File(path);
        if (!file.exists()) return;
        String taskId = task.getId();
        String subId = subtask.getId();
        int serverId = list.getServerId();
        android.content.Context appCtx = requireContext().getApplicationContext();
        String deviceId = PreferencesManager.getDeviceId(appCtx);
        repository.todoUploadImage(serverId, deviceId, file,
                new DataRepository.DataCallback<com.io.iousd.data.model.TodoUploadImageResponse>() {
                    @Override
                    public void onSuccess(com.io.iousd.data.model.TodoUploadImageResponse r) {
                        if (r == null || !r.isSuccess() || r.getUrl() == null) return;
                        java.util.List<TodoTask> all = PreferencesManager.loadTodoTasks(appCtx);
                        TodoTask target = null;
                        for (TodoTask t : all) {
                            if (t.getId().equals(taskId)) { target = t; break; }
                        }
                        if (target == null) return;
                        TodoSubtask targetSub = null;
                        for (TodoSubtask s : target.getSubtasks()) {
                            if (s.getId().equals(subId)) { targetSub = s; break; }
                        }
                        // Subtask gone or its image changed — stale upload, ignore.
                        if (targetSub == null || !path.equals(targetSub.getImagePath())) return;
                        targetSub.setImageUrl(r.getUrl());
                        target.setPendingPush(true);
                        PreferencesManager.updateTodoTask(appCtx, target);
                        androidx.work.WorkManager.getInstance(appCtx).enqueue(
                                new androidx.work.OneTimeWorkRequest.Builder(
                                        com.io.iousd.util.TodoSyncWorker.class)
                                        .setConstraints(
                                                com.io.iousd.util.TodoSyncWorker.networkConstraints())
                                        .build());
                        if (isAdded()) loadData();
                    }
                    @Override
                    public void onFailure(String error) {
                        // Silent — the image stays local.
                    }
                });
    }

    /**
     * Only asks; deleteTask does the work on confirmation.
     */
    private void confirmDeleteTask(TodoTask task) {
        AlertDialog.Builder b = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(b, AppLanguage.str(R.string.delete_task_title));
        b.setMessage(AppLanguage.str(R.string.delete_title_question, task.getTitle()))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete), (d, w) -> deleteTask(task))
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /**
     * On a group list → soft delete (deleted=true, pendingPush) so the removal syncs
     * to the other members. On a personal list → hard delete from storage.
     */
    private void deleteTask(TodoTask task) {
        TodoAlarmScheduler.cancel(requireContext(), task.getId());
        // The task's local images leave with it.
        TodoImageStorage.deleteAllFor(task);
        TodoList list = findList(task.getListId());
        if (list != null && list.isGroup()) {
            task.setDeleted(true);
            task.setUpdatedAt(System.currentTimeMillis());
            task.setPendingPush(true);
            PreferencesManager.updateTodoTask(requireContext(), task);
        } else {
            PreferencesManager.deleteTodoTaskById(requireContext(), task.getId());
        }
        loadData();
        if (list != null && list.isGroup()) {
            syncOneGroupList(list); // sync the soft-delete
            enqueueGroupSyncRetry();
        }
    }

    // ─── Bulk delete ("delete all" per section) ──────────────────────────────

    /** Asks before deleting every task of a section ("done" or pending). */
    private void confirmDeleteAllTasks(@NonNull String filter, @NonNull List<TodoTask> tasks) {
        if (tasks.isEmpty()) return;
        AlertDialog.Builder b = new com.io.iousd.util.StyledDialogBuilder(requireContext());
        setRtlTitle(b, AppLanguage.str(R.string.delete_all));
        int messageRes = "done".equals(filter)
                ? R.string.delete_all_done_tasks : R.string.delete_all_pending_tasks;
        b.setMessage(AppLanguage.str(messageRes, tasks.size()))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete), (d, w) -> deleteAllTasks(tasks))
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /**
     * Bulk delete per deleteTask() semantics — a group list soft-deletes row by row,
     * personal removes from storage; for group lists it syncs (retry as well).
     */
    private void deleteAllTasks(@NonNull List<TodoTask> tasks) {
        TodoList firstList = null;
        for (TodoTask t : tasks) {
            TodoAlarmScheduler.cancel(requireContext(), t.getId());
            // The deleted task's local images leave with it.
            TodoImageStorage.deleteAllFor(t);
            TodoList list = findList(t.getListId());
            if (firstList == null) firstList = list;
            if (list != null && list.isGroup()) {
                t.setDeleted(true);
                t.setUpdatedAt(System.currentTimeMillis());
                t.setPendingPush(true);
                PreferencesManager.updateTodoTask(requireContext(), t);
            } else {
                PreferencesManager.deleteTodoTaskById(requireContext(), t.getId());
            }
        }
        loadData();
        if (firstList != null && firstList.isGroup()) {
            syncOneGroupList(firstList); // sync all soft-deleted changes on the server
            enqueueGroupSyncRetry();
        }
    }

    @Nullable
    private TodoList findList(@NonNull String listId) {
        for (TodoList l : allLists) if (l.getId().equals(listId)) return l;
        return null;
    }

    // ─── External open ───────────────────────────────────────────────────────

    /** Opens the add-task dialog for the given list. */
    public boolean openAddDialogForList(String listId) {
        if (!isAdded() || listId == null || !listExists(listId)) return false;
        activeListId = listId;
        loadData();
        showAddTaskDialog(null);
        return true;
    }

    /** Opens the given task in the edit dialog. */
    public boolean openTaskForEdit(String listId, String taskId) {
        if (!isAdded() || listId == null || taskId == null) return false;
        activeListId = listId;
        loadData();
        TodoTask task = findTaskById(taskId);
        if (task == null) return false;
        showAddTaskDialog(task);
        return true;
    }

    /** Sets a callback run whenever a todo dialog or the image preview closes. */
    public void setOnAnyDialogDismissedListener(@Nullable Runnable r) {
        this.onAnyDialogDismissed = r;
    }

    /**
     * Opens the given task — switches to its list, expands its section and scrolls
     * to the task.
     */
    public void openTask(String listId, String taskId) {
        if (!isAdded() || listId == null || taskId == null) return;
        activeListId = listId;
        loadData();
        rvTodo.post(() -> {
            if (!isAdded()) return;
            int position = adapter.expandAndGetPosition(taskId);
            if (position < 0) return;
            // Post-frame — scroll only after the expand has actually re-laid out
            rvTodo.post(() -> scrollTodoToPosition(position));
        });
    }

    /**
     * Scrolls the page's ScrollView so the item sits just below the top edge of the
     * visible area.
     */
    private void scrollTodoToPosition(int position) {
        if (!isAdded()) return;
        RecyclerView.ViewHolder holder = rvTodo.findViewHolderForAdapterPosition(position);
        if (holder == null) return;
        ScrollView scrollView = requireView().findViewById(R.id.scrollTodo);
        int[] svLoc = new int[2];
        scrollView.getLocationOnScreen(svLoc);
        int[] itemLoc = new int[2];
        holder.itemView.getLocationOnScreen(itemLoc);
        // How far the item is below the scroll area's top edge, in screen pixels.
        int relativeTop = itemLoc[1] - svLoc[1];
        // 12dp margin from the top edge.
        int margin = (int) (12 * getResources().getDisplayMetrics().density);
        int delta = relativeTop - margin;
        scrollView.smoothScrollTo(0, scrollView.getScrollY() + delta);
    }
}
