/*
 * Implements the recipe form screen, which creates a new recipe or edits a stored one and keeps
 * unsaved work as a draft. onViewCreated loads the recipe from RecipeStore and fills the views
 * with fillForm. It then stores formJson() as the baseline and overlays any draft kept in
 * SharedPreferences. Every comparison (pause, back, reset, save) serializes the current form
 * through readForm and compares the result with that baseline string, so the baseline must be
 * recomputed whenever the saved state changes. The cover photo path moves between
 * originalImagePath and currentImagePath, and photo files added during the session are deleted as
 * soon as they are replaced or discarded.
 */
package com.io.iousd;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.Gson;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.RecipeIngredient;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.BuiltInNames;
import com.io.iousd.util.IconPicker;
import com.io.iousd.util.IngredientSuggestions;
import com.io.iousd.util.RecipeUtils;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.WalletImageStorage;

import java.io.File;
import java.util.List;
import java.util.Objects;

/**
 * Editor de recetas: formulario completo (nombre, raciones, tiempos,
 * categoría, país, dificultad, ingredientes y pasos con autocompletado y
 * reordenación), autoguardado de borrador, reinicio del formulario y foto
 * de portada.
 */
public class RecipeEditorFragment extends Fragment implements MainActivity.BackHandler {

    /**
     * ARG_ID is the fragment-argument key for the recipe id, and DRAFTS is the SharedPreferences
     * file that holds one draft JSON per draft key.
     */
    private static final String ARG_ID = "recipe_id";
    private static final String DRAFTS = "recipe_editor_drafts";

    /** Marcador de «sin unidad» en el tag del botón de unidad. */
    private static final String NO_UNIT = "";

    /** Fracciones del selector de cantidad y sus valores numéricos. */
    private static final String[] FRACTIONS = {"¼", "⅓", "½", "⅔", "¾", "⅛"};
    /**
     * This array is index-aligned with FRACTIONS, so FRACTION_VALUES[i] is the numeric value of
     * the glyph FRACTIONS[i], and pickAmount relies on that to map a parsed fraction back to a
     * chip.
     */
    private static final double[] FRACTION_VALUES = {
            0.25, 1.0 / 3, 0.5, 2.0 / 3, 0.75, 0.125
    };

    /**
     * This id also selects the draft slot and the screen title, and it is reset to null when the
     * stored recipe no longer exists.
     */
    @Nullable private String recipeId;        // null = nueva receta
    /**
     * The recipe as loaded, which resetForm refills the form from.
     */
    private Recipe originalRecipe;
    /**
     * The photo path as last loaded or saved, which decides whether a photo file belongs to the
     * stored recipe or was added during this session.
     */
    private String originalImagePath;
    /**
     * The photo currently shown in the form, which readForm writes into the recipe.
     */
    private String currentImagePath;
    /**
     * The serialized form that counts as unchanged, compared against formJson() to detect unsaved
     * edits.
     */
    private String initialFormJson;
    /**
     * One suggestion list built in onViewCreated is shared by the adapter of every ingredient row.
     */
    private List<IngredientSuggestions.Suggestion> ingredientSuggestions =
            new java.util.ArrayList<>();

    private EditText etTitle;
    private EditText etServings;
    private EditText etPrep;
    private EditText etCook;
    private EditText etNotes;
    private ChipGroup iconGroup;
    private ChipGroup categoryGroup;
    private ChipGroup countryGroup;
    private ChipGroup difficultyGroup;
    private LinearLayout ingredientsContainer;
    private LinearLayout stepsContainer;
    private ImageView ivPhoto;
    private View photoEmpty;
    private View btnRemovePhoto;
    private View draftBanner;

    /** Galería/cámara → foto de la receta (imagen interna de la app). */
    private ActivityResultLauncher<String> pickImageLauncher;
    /**
     * The camera writes into a temporary cache file that is copied into app storage and then
     * deleted in the result callback.
     */
    private ActivityResultLauncher<Uri> takePictureLauncher;
    private File pendingCameraFile;
    private Uri pendingCameraUri;

    /**
     * The id may be null, which opens the editor for a new recipe.
     */
    public static RecipeEditorFragment newInstance(@Nullable String recipeId) {
        RecipeEditorFragment f = new RecipeEditorFragment();
        Bundle b = new Bundle();
        b.putString(ARG_ID, recipeId);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GetContent hands back a null Uri when the user cancels, and the isAdded check skips
        // results that arrive after the fragment was detached, since requireContext would throw.
        pickImageLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(), uri -> {
                    if (uri == null || !isAdded()) return;
                    setPhoto(WalletImageStorage.copyToInternalStorage(
                            requireContext(), uri, "recipe_images"));
                });
        takePictureLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(), ok -> {
                    if (!isAdded()) return;
                    // The image is copied only when the camera reports success, but the temporary
                    // file and Uri are cleared in every case so a cancelled capture leaves nothing
                    // behind.
                    if (Boolean.TRUE.equals(ok) && pendingCameraUri != null) {
                        setPhoto(WalletImageStorage.copyToInternalStorage(
                                requireContext(), pendingCameraUri, "recipe_images"));
                    }
                    if (pendingCameraFile != null) pendingCameraFile.delete();
                    pendingCameraFile = null;
                    pendingCameraUri = null;
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recipe_editor, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An id whose recipe has been deleted is treated as a new recipe, so the draft key becomes
        // "new" and the title says "new".
        recipeId = getArguments() != null ? getArguments().getString(ARG_ID) : null;
        Recipe recipe = recipeId != null ? RecipeStore.get(requireContext(), recipeId) : null;
        if (recipeId != null && recipe == null) recipeId = null; // borrada → nueva
        if (recipe == null) recipe = Recipe.createNew();

        etTitle = view.findViewById(R.id.etRecipeTitle);
        etServings = view.findViewById(R.id.etRecipeServings);
        etPrep = view.findViewById(R.id.etRecipePrep);
        etCook = view.findViewById(R.id.etRecipeCook);
        etNotes = view.findViewById(R.id.etRecipeNotes);
        iconGroup = view.findViewById(R.id.chipGroupRecipeIcon);
        categoryGroup = view.findViewById(R.id.chipGroupEditorCategory);
        countryGroup = view.findViewById(R.id.chipGroupEditorCountry);
        difficultyGroup = view.findViewById(R.id.chipGroupEditorDifficulty);
        ingredientsContainer = view.findViewById(R.id.containerEditorIngredients);
        stepsContainer = view.findViewById(R.id.containerEditorSteps);
        ivPhoto = view.findViewById(R.id.ivEditorPhoto);
        photoEmpty = view.findViewById(R.id.layoutEditorPhotoEmpty);
        btnRemovePhoto = view.findViewById(R.id.btnEditorRemovePhoto);

        ((TextView) view.findViewById(R.id.tvEditorTitle)).setText(
                AppLanguage.str(recipeId == null
                        ? R.string.new_recipe : R.string.edit_recipe));
        // The back arrow goes through the same unsaved-changes check as system back and closes
        // directly only when handleBack reports nothing to confirm.
        view.findViewById(R.id.btnEditorBack).setOnClickListener(
                v -> { if (!handleBack()) close(); });
        view.findViewById(R.id.btnEditorSaveTop).setOnClickListener(v -> save());
        view.findViewById(R.id.btnEditorSave).setOnClickListener(v -> save());

        view.findViewById(R.id.boxEditorPhoto).setOnClickListener(v -> showPhotoChooser());
        btnRemovePhoto.setOnClickListener(v -> setPhoto(null));

        // New rows are focused right away so the user can type without another tap.
        view.findViewById(R.id.btnAddIngredient).setOnClickListener(v ->
                addIngredientRow(new RecipeIngredient("", "", ""))
                        .findViewById(R.id.etIngredientName).requestFocus());
        view.findViewById(R.id.btnAddStep).setOnClickListener(v ->
                addStepRow("").findViewById(R.id.etStepText).requestFocus());

        draftBanner = view.findViewById(R.id.layoutEditorDraft);
        view.findViewById(R.id.btnEditorDraftReset).setOnClickListener(v -> confirmReset());
        view.findViewById(R.id.btnEditorReset).setOnClickListener(v -> confirmReset());

        // Sugerencias para el autocompletado de ingredientes.
        ingredientSuggestions = IngredientSuggestions.build(requireContext());

        // Estado base (lo que está guardado) y, si había borrador sin
        // guardar de esta receta, se restaura y se muestra el aviso.
        originalRecipe = recipe;
        originalImagePath = recipe.getImagePath();
        // The baseline is taken from the saved recipe before any draft is applied, so the draft
        // shows up as a change against what is stored.
        fillForm(recipe, originalImagePath);
        initialFormJson = formJson();
        Recipe draft = loadDraft();
        if (draft != null) {
            // A draft whose photo file no longer exists falls back to the saved photo, so the form
            // never points at a missing file.
            fillForm(draft, draft.getImagePath() != null
                    && new File(draft.getImagePath()).exists()
                    ? draft.getImagePath() : originalImagePath);
            // After the draft is applied, equal JSON means the draft adds nothing, so it is
            // deleted and no banner is shown.
            if (formJson().equals(initialFormJson)) {
                clearDraft(); // el borrador coincide con lo guardado → no hay nada pendiente
            } else {
                draftBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    // ── Borrador (autoguardado al pausar) ──────────────────────────────────

    private String draftKey() {
        // Every unsaved new recipe shares the single "new" slot, so a later new recipe picks up an
        // abandoned new-recipe draft.
        return recipeId == null ? "new" : recipeId;
    }

    @Nullable
    private Recipe loadDraft() {
        String json = requireContext()
                .getSharedPreferences(DRAFTS, android.content.Context.MODE_PRIVATE)
                .getString(draftKey(), null);
        if (json == null) return null;
        try {
            // A draft that fails to parse is treated as absent rather than breaking the editor.
            return new Gson().fromJson(json, Recipe.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void clearDraft() {
        // This returns quietly when the fragment has no context, because requireContext would
        // throw there.
        if (getContext() == null) return;
        requireContext()
                .getSharedPreferences(DRAFTS, android.content.Context.MODE_PRIVATE)
                .edit().remove(draftKey()).apply();
    }

    @Override
    public void onPause() {
        super.onPause();
        // etTitle is null if the view was never created, and formJson needs the views.
        if (!isAdded() || etTitle == null) return;
        String json = formJson();
        // A draft is written only when the form differs from the baseline, and an unchanged form
        // removes any old draft instead.
        if (json.equals(initialFormJson)) {
            clearDraft(); // sin cambios sobre lo guardado → borrador innecesario
        } else {
            requireContext()
                    .getSharedPreferences(DRAFTS, android.content.Context.MODE_PRIVATE)
                    .edit().putString(draftKey(), json).apply();
        }
    }

    /** Devuelve el formulario al estado guardado, pidiendo confirmación si hay cambios. */
    private void confirmReset() {
        if (!isAdded()) return;
        // With no difference from the baseline there is nothing to lose, so the form is refilled
        // without a confirmation.
        if (formJson().equals(initialFormJson)) { // sin cambios → restaura sin diálogo
            resetForm();
            return;
        }
        new StyledDialogBuilder(requireContext())
                .setTitle(AppLanguage.str(R.string.start_over_title))
                .setMessage(AppLanguage.str(recipeId == null
                        ? R.string.start_over_new : R.string.start_over_existing))
                .setPositiveButton(AppLanguage.str(R.string.btn_clear), (d, w) -> resetForm())
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    private void resetForm() {
        // Borra la foto recién puesta si no es la original.
        if (currentImagePath != null && !currentImagePath.equals(originalImagePath)) {
            WalletImageStorage.delete(currentImagePath);
        }
        clearDraft();
        fillForm(originalRecipe, originalImagePath);
        // The baseline is recomputed from the refilled form so that later pause, back and reset
        // checks start from the saved state again.
        initialFormJson = formJson();
        draftBanner.setVisibility(View.GONE);
        ((ScrollView) requireView().findViewById(R.id.scrollRecipeEditor)).smoothScrollTo(0, 0);
        Toast.makeText(requireContext(), AppLanguage.str(R.string.fields_cleared),
                Toast.LENGTH_SHORT).show();
    }

    /** Vuelca una receta (guardada o borrador) en el formulario completo. */
    private void fillForm(Recipe r, @Nullable String photoPath) {
        // Limpieza completa de lo dinámico (se puede re-rellenar al reiniciar).
        categoryGroup.removeAllViews();
        countryGroup.removeAllViews();
        difficultyGroup.removeAllViews();
        ingredientsContainer.removeAllViews();
        stepsContainer.removeAllViews();

        etTitle.setText(r.getTitle());
        // Servings are always shown, while prep and cook times of zero show an empty field, which
        // parseInt turns back into 0, so a load and reread yields the same values.
        etServings.setText(String.valueOf(r.getServings()));
        etPrep.setText(r.getPrepMinutes() > 0 ? String.valueOf(r.getPrepMinutes()) : "");
        etCook.setText(r.getCookMinutes() > 0 ? String.valueOf(r.getCookMinutes()) : "");
        etNotes.setText(r.getNotes());

        // The icon group is not cleared here and is handed to IconPicker.populate together with
        // the current icon.
        IconPicker.populate(requireContext(), iconGroup, r.getIcon(), RecipeUtils.RECIPE_ICONS);

        // A null category falls back to this fixed built-in key, so a chip is preselected whenever
        // that key appears in CATEGORY_NAMES.
        String category = r.getCategory() != null ? r.getCategory() : "\u063a\u062f\u0627\u0621";
        // CATEGORY_NAMES and CATEGORY_EMOJIS are read by the same index, and the chip tag holds
        // the stored key while the label holds the display text.
        for (int i = 0; i < RecipeUtils.CATEGORY_NAMES.length; i++) {
            String name = RecipeUtils.CATEGORY_NAMES[i];
            addChoiceChip(categoryGroup,
                    RecipeUtils.CATEGORY_EMOJIS[i] + " " + BuiltInNames.display(name),
                    name, name.equals(category));
        }
        // A null or unknown country matches no name, so no country chip is checked.
        for (int i = 0; i < RecipeUtils.COUNTRY_NAMES.length; i++) {
            String name = RecipeUtils.COUNTRY_NAMES[i];
            addChoiceChip(countryGroup,
                    RecipeUtils.COUNTRY_FLAGS[i] + " " + BuiltInNames.display(name),
                    name, name.equals(r.getCountry()));
        }
        // Difficulty is stored as one of the keys "easy", "medium" or "hard", and any other value
        // leaves all three chips unchecked.
        addChoiceChip(difficultyGroup,
                AppLanguage.str(R.string.difficulty_easy_chip), "easy",
                "easy".equals(r.getDifficulty()));
        addChoiceChip(difficultyGroup,
                AppLanguage.str(R.string.difficulty_medium_chip), "medium",
                "medium".equals(r.getDifficulty()));
        addChoiceChip(difficultyGroup,
                AppLanguage.str(R.string.difficulty_hard_chip), "hard",
                "hard".equals(r.getDifficulty()));

        // Empty recipes get three blank ingredient rows and two blank steps as placeholders, and
        // because readForm drops nameless rows and empty steps, these placeholders do not alter
        // formJson.
        if (r.getIngredients().isEmpty()) {
            for (int i = 0; i < 3; i++) addIngredientRow(new RecipeIngredient("", "", ""));
        } else {
            for (RecipeIngredient ing : r.getIngredients()) addIngredientRow(ing);
        }
        if (r.getSteps().isEmpty()) {
            addStepRow("");
            addStepRow("");
        } else {
            for (String step : r.getSteps()) addStepRow(step);
        }

        // The path is set last and showPhoto checks that the file exists, so a stale path shows
        // the empty placeholder.
        currentImagePath = photoPath;
        showPhoto();
    }

    // ── Categoría / país / dificultad (chips seleccionables) ───────────────

    private void addChoiceChip(ChipGroup group, String label, String key, boolean checked) {
        Chip chip = (Chip) LayoutInflater.from(requireContext())
                .inflate(R.layout.chip_recipe_choice, group, false);
        // Every chip is inflated from the same layout, so it gets a fresh id because ChipGroup
        // tracks checked state by id.
        chip.setId(View.generateViewId());
        chip.setText(label);
        chip.setTag(key);
        group.addView(chip);
        // The chip is checked after it has been added, so the group can find it by that id.
        if (checked) group.check(chip.getId());
    }

    /** Clave (tag) del chip marcado, o null si no hay ninguno. */
    private static String checkedKey(ChipGroup group) {
        // The group reports View.NO_ID when nothing is checked, which readForm stores as null.
        int id = group.getCheckedChipId();
        if (id == View.NO_ID) return null;
        View chip = group.findViewById(id);
        return chip != null ? (String) chip.getTag() : null;
    }

    // ── Foto de portada ────────────────────────────────────────────────────

    private void showPhotoChooser() {
        // The third option, remove, is offered only when the current photo file exists, so "which"
        // is 0 for the camera, 1 for the gallery and 2 only for removal.
        boolean hasPhoto = currentImagePath != null && new File(currentImagePath).exists();
        String[] options = hasPhoto
                ? new String[]{AppLanguage.str(R.string.photo_take),
                AppLanguage.str(R.string.photo_gallery),
                AppLanguage.str(R.string.photo_remove)}
                : new String[]{AppLanguage.str(R.string.photo_take),
                AppLanguage.str(R.string.photo_gallery)};
        new StyledDialogBuilder(requireContext())
                .setTitle(AppLanguage.str(R.string.recipe_photo))
                .setItems(options, (d, which) -> {
                    if (which == 0) launchCamera();
                    else if (which == 1) pickImageLauncher.launch("image/*");
                    else setPhoto(null);
                })
                .show();
    }

    private void launchCamera() {
        Intent probe = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles ACTION_IMAGE_CAPTURE, launching would fail, so the user gets
        // a toast instead.
        if (probe.resolveActivity(requireContext().getPackageManager()) == null) {
            Toast.makeText(requireContext(), AppLanguage.str(R.string.no_camera_app),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The timestamp in the name keeps successive captures from reusing a file.
        pendingCameraFile = new File(requireContext().getCacheDir(),
                "recipe_capture_" + System.currentTimeMillis() + ".jpg");
        // The camera app writes through a content Uri from FileProvider, whose authority is the
        // package name plus ".newsprovider".
        pendingCameraUri = FileProvider.getUriForFile(requireContext(),
                requireContext().getPackageName() + ".newsprovider", pendingCameraFile);
        takePictureLauncher.launch(pendingCameraUri);
    }

    /**
     * Cambia la foto del formulario. La anterior, si era una recién puesta
     * (no la original aún guardada), se borra del disco para que quitarla o
     * reemplazarla no deje archivos huérfanos.
     */
    private void setPhoto(@Nullable String path) {
        // Only a session photo is deleted, and never the new path itself: with original A, picking
        // B and then C deletes B, removing C deletes C, and A stays until save replaces it.
        if (currentImagePath != null && !currentImagePath.equals(originalImagePath)
                && !currentImagePath.equals(path)) {
            WalletImageStorage.delete(currentImagePath);
        }
        currentImagePath = path;
        showPhoto();
    }

    private void showPhoto() {
        // All three views switch together, so the remove button only appears while an existing
        // file is displayed.
        boolean has = currentImagePath != null && new File(currentImagePath).exists();
        ivPhoto.setVisibility(has ? View.VISIBLE : View.GONE);
        photoEmpty.setVisibility(has ? View.GONE : View.VISIBLE);
        btnRemovePhoto.setVisibility(has ? View.VISIBLE : View.GONE);
        if (has) {
            Glide.with(this).load(new File(currentImagePath)).centerCrop().into(ivPhoto);
        }
    }

    // ── Ingredientes ───────────────────────────────────────────────────────

    /** Entero del campo numérico, o el valor por defecto si no es un número. */
    private static int parseInt(EditText field, int fallback) {
        try {
            // Empty text, non-numeric text and values beyond int range all raise
            // NumberFormatException and yield the fallback.
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private View addIngredientRow(RecipeIngredient ing) {
        View row = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_recipe_ingredient_edit, ingredientsContainer, false);
        EditText etAmount = row.findViewById(R.id.etIngredientAmount);
        AutoCompleteTextView etName = row.findViewById(R.id.etIngredientName);
        TextView btnUnit = row.findViewById(R.id.btnIngredientUnit);

        etAmount.setText(ing.getAmount());
        etName.setText(ing.getName());
        // setUnit also stores the unit key in the button tag, which readForm reads back.
        setUnit(btnUnit, ing.getUnit());

        btnUnit.setOnClickListener(v -> pickUnit(btnUnit));
        // Tapping the amount field opens the picker dialog, which overwrites the field when the
        // user confirms.
        etAmount.setOnClickListener(v -> pickAmount(etAmount));

        // Autocompletado de ingredientes. Al elegir uno con unidad, la
        // rellena sola (solo si la fila no tenía una ya elegida). Con el
        // campo vacío y con foco, el filtro vacío abre el desplegable con
        // todas las sugerencias.
        IngredientSuggestions.Adapter adapter =
                new IngredientSuggestions.Adapter(requireContext(), ingredientSuggestions);
        etName.setAdapter(adapter);
        etName.setOnItemClickListener((parent, v, pos, id) -> {
            IngredientSuggestions.Suggestion s =
                    (IngredientSuggestions.Suggestion) parent.getItemAtPosition(pos);
            Object u = btnUnit.getTag();
            // The unit is filled only when the row has none and the suggestion carries a unit, so
            // a unit the user picked is never overwritten.
            if ((u == null || u.toString().isEmpty()) && !s.unit.isEmpty()) {
                setUnit(btnUnit, s.unit);
            }
        });
        etName.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && etName.getText().length() <= 0) {
                // Filtering runs asynchronously, so the callback checks again that the field still
                // has focus and is still empty before opening the dropdown.
                adapter.getFilter().filter("", count -> {
                    if (etName.hasFocus() && etName.getText().length() == 0 && count > 0) {
                        etName.showDropDown();
                    }
                });
            }
        });

        // Ingredient rows carry no numbers, so removing one needs no further bookkeeping.
        row.findViewById(R.id.btnIngredientRemove)
                .setOnClickListener(v -> ingredientsContainer.removeView(row));

        ingredientsContainer.addView(row);
        return row;
    }

    /**
     * Selector de cantidad: número entero (1–10) + fracción común (¼, ½…)
     * con vista previa, para rellenar sin teclado. «Otra» desmarca los chips
     * y muestra un campo para escribir libremente (5/7, "pellizco",
     * 1 y 1/2...). El valor sigue siendo un string libre, editable a mano
     * después.
     */
    private void pickAmount(EditText etAmount) {
        View content = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_amount_picker, null);
        TextView tvPreview = content.findViewById(R.id.tvAmountPreview);
        ChipGroup wholeGroup = content.findViewById(R.id.chipGroupAmountWhole);
        ChipGroup fractionGroup = content.findViewById(R.id.chipGroupAmountFraction);
        TextView btnCustom = content.findViewById(R.id.btnAmountCustom);
        EditText etCustom = content.findViewById(R.id.etAmountCustom);

        // Preseleccionar el estado actual: 1/2, 0.5 → ½; "3" → 3; texto
        // libre o fuera de rango → modo «otra» con el valor ya escrito.
        String current = etAmount.getText().toString().trim();
        double parsed = RecipeUtils.parseAmount(current);
        // Any non-empty text starts in custom mode, and only the numeric cases below can switch
        // back to chips.
        boolean customMode = !current.isEmpty();
        int wholePre = 0;
        int fractionPre = -1;
        if (!Double.isNaN(parsed) && parsed > 0) {
            // The small epsilon keeps values computed as 2.9999999999 from flooring to 2. With a
            // parsed value of 2.5, whole is 2 and frac is 0.5.
            long whole = (long) Math.floor(parsed + 1e-9);
            double frac = parsed - whole;
            // For example 2.99 gives a frac of 0.99, so whole becomes 3 and frac becomes 0, which
            // preselects the chip "3".
            if (frac > 0.98) { whole++; frac = 0; } // casi entero → se redondea hacia arriba
            // A whole number stays on chips only up to 10, because the chips run from 1 to 10. For
            // example 12 turns on custom mode.
            if (frac < 0.02) {
                customMode = whole > 10;
            } else {
                // A frac within 0.02 of a listed fraction selects that chip: 0.5 matches index 2,
                // so "2" and "½" are preselected, while 0.4 matches nothing and turns on custom
                // mode.
                for (int i = 0; i < FRACTION_VALUES.length; i++) {
                    if (Math.abs(frac - FRACTION_VALUES[i]) < 0.02) {
                        fractionPre = i;
                        break;
                    }
                }
                customMode = whole > 10 || fractionPre < 0;
            }
            // The clamp keeps very large parsed values within int range before they are compared
            // with the chip numbers.
            wholePre = (int) Math.min(whole, Integer.MAX_VALUE);
        }

        // Lee el valor actual del formulario (chips o texto libre).
        Runnable[] refresh = new Runnable[1];
        java.util.function.Supplier<String> readValue = () -> {
            // A visible custom field takes precedence. Text that does not parse is kept as typed,
            // zero or less becomes empty, and a number is reformatted through
            // RecipeUtils.formatAmount.
            if (etCustom.getVisibility() == View.VISIBLE) {
                String t = etCustom.getText().toString().trim();
                double v = RecipeUtils.parseAmount(t);
                return Double.isNaN(v) ? t
                        : (v <= 0 ? "" : RecipeUtils.formatAmount(v));
            }
            int whole = 0;
            for (int i = 0; i < wholeGroup.getChildCount(); i++) {
                Chip c = (Chip) wholeGroup.getChildAt(i);
                if (c.isChecked()) whole = (Integer) c.getTag();
            }
            String fraction = "";
            for (int i = 0; i < fractionGroup.getChildCount(); i++) {
                Chip c = (Chip) fractionGroup.getChildAt(i);
                if (c.isChecked()) fraction = (String) c.getTag();
            }
            // Chips combine as whole number followed by glyph: 2 with ½ gives "2½", no whole chip
            // with ½ gives "½", and nothing checked gives "".
            return (whole > 0 ? String.valueOf(whole) : "") + fraction;
        };
        refresh[0] = () -> {
            String value = readValue.get();
            tvPreview.setText(value.isEmpty() ? "—" : value);
        };

        for (int n = 1; n <= 10; n++) {
            Chip chip = (Chip) LayoutInflater.from(requireContext())
                    .inflate(R.layout.chip_recipe_choice, wholeGroup, false);
            chip.setId(View.generateViewId());
            chip.setText(String.valueOf(n));
            chip.setTag(n);
            // The preselection is applied before the listener is attached, so it fires no callback
            // during setup.
            chip.setChecked(!customMode && n == wholePre);
            chip.setOnCheckedChangeListener((c, checked) -> {
                // Checking any chip hides the custom field, which switches readValue back to
                // reading chips.
                if (checked) etCustom.setVisibility(View.GONE);
                refresh[0].run();
            });
            wholeGroup.addView(chip);
        }
        for (int i = 0; i < FRACTIONS.length; i++) {
            Chip chip = (Chip) LayoutInflater.from(requireContext())
                    .inflate(R.layout.chip_recipe_choice, fractionGroup, false);
            chip.setId(View.generateViewId());
            chip.setText(FRACTIONS[i]);
            chip.setTextSize(18f);
            chip.setTag(FRACTIONS[i]);
            chip.setChecked(!customMode && i == fractionPre);
            chip.setOnCheckedChangeListener((c, checked) -> {
                if (checked) etCustom.setVisibility(View.GONE);
                refresh[0].run();
            });
            fractionGroup.addView(chip);
        }

        // Both groups are cleared so no chip value lingers behind the custom text.
        Runnable showCustom = () -> {
            wholeGroup.clearCheck();
            fractionGroup.clearCheck();
            etCustom.setVisibility(View.VISIBLE);
            etCustom.requestFocus();
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                            requireContext().getSystemService(
                                    android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(etCustom, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            refresh[0].run();
        };
        btnCustom.setOnClickListener(v -> showCustom.run());
        // Every edit in the custom field updates the preview.
        etCustom.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c2, int a) {
            }
            @Override public void onTextChanged(CharSequence s, int st, int b, int c2) {
            }
            @Override public void afterTextChanged(Editable s) {
                refresh[0].run();
            }
        });

        if (customMode) {
            // The parsed number is shown without a trailing ".0", so 12.0 is shown as "12". Text
            // that does not parse is shown exactly as the user typed it.
            etCustom.setText(!Double.isNaN(parsed)
                    ? String.valueOf(parsed).replaceAll("\\.0$", "") : current);
            etCustom.setVisibility(View.VISIBLE);
        }
        // This fills the preview once for the preselected state, since the setup above triggered
        // no listener.
        refresh[0].run();

        // Done writes the value that was previewed, Clear empties the amount, and Cancel leaves
        // the field unchanged.
        new StyledDialogBuilder(requireContext())
                .setTitle(AppLanguage.str(R.string.amount))
                .setView(content)
                .setPositiveButton(AppLanguage.str(R.string.btn_done),
                        (d, w) -> etAmount.setText(readValue.get()))
                .setNeutralButton(AppLanguage.str(R.string.btn_clear),
                        (d, w) -> etAmount.setText(""))
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /** Botón de unidad: muestra la opción elegida (o el marcador) y su valor en tag. */
    private void setUnit(TextView button, @Nullable String unit) {
        // A null unit is stored as NO_UNIT, so the tag is never null for rows created through this
        // method.
        button.setTag(unit != null ? unit : NO_UNIT);
        button.setText(unit != null && !unit.isEmpty()
                ? BuiltInNames.display(unit)
                : AppLanguage.str(R.string.unit_button));
    }

    /** Selector de unidad con la opción «sin unidad» al principio. */
    private void pickUnit(TextView button) {
        // Index 0 is the "no unit" entry, so each later index maps to RecipeUtils.UNITS[which -
        // 1].
        String[] options = new String[RecipeUtils.UNITS.length + 1];
        options[0] = AppLanguage.str(R.string.no_unit);
        for (int i = 0; i < RecipeUtils.UNITS.length; i++) {
            options[i + 1] = BuiltInNames.display(RecipeUtils.UNITS[i]);
        }
        new StyledDialogBuilder(requireContext())
                .setTitle(AppLanguage.str(R.string.choose_unit))
                .setItems(options, (d, which) -> setUnit(button,
                        which == 0 ? NO_UNIT : RecipeUtils.UNITS[which - 1]))
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    // ── Pasos ──────────────────────────────────────────────────────────────

    private View addStepRow(String text) {
        View row = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_recipe_step_edit, stepsContainer, false);
        ((EditText) row.findViewById(R.id.etStepText)).setText(text);
        // Removing a step renumbers the steps that remain, so the numbers stay consecutive.
        row.findViewById(R.id.btnStepRemove).setOnClickListener(v -> {
            stepsContainer.removeView(row);
            renumberSteps();
        });
        row.findViewById(R.id.btnStepUp).setOnClickListener(v -> moveStep(row, -1));
        row.findViewById(R.id.btnStepDown).setOnClickListener(v -> moveStep(row, 1));
        stepsContainer.addView(row);
        // Renumbering after each add updates the arrow dimming on the previous last row too.
        renumberSteps();
        return row;
    }

    private void moveStep(View row, int delta) {
        int index = stepsContainer.indexOfChild(row);
        int target = index + delta;
        // Moves past either end, and rows no longer in the container, are ignored, so the dimmed
        // arrows stay clickable but have no effect.
        if (index < 0 || target < 0 || target >= stepsContainer.getChildCount()) return;
        stepsContainer.removeViewAt(index);
        // Reinserting at target after removing the row swaps it with its neighbour, because the
        // indices shift by one.
        stepsContainer.addView(row, target);
        renumberSteps();
    }

    /** El número refleja siempre el orden real y las flechas se atenúan en los extremos. */
    private void renumberSteps() {
        int total = stepsContainer.getChildCount();
        for (int i = 0; i < total; i++) {
            View row = stepsContainer.getChildAt(i);
            TextView number = row.findViewById(R.id.tvStepNumber);
            number.setText(String.valueOf(i + 1));
            // Arrows at the ends are dimmed to 0.25 alpha rather than disabled.
            row.findViewById(R.id.btnStepUp).setAlpha(i == 0 ? 0.25f : 1f);
            row.findViewById(R.id.btnStepDown).setAlpha(i == total - 1 ? 0.25f : 1f);
        }
    }

    // ── Guardar ────────────────────────────────────────────────────────────

    /** Compone la receta desde el formulario (filas sin nombre se descartan). */
    private Recipe readForm() {
        Recipe r = new Recipe();
        r.setTitle(etTitle.getText().toString().trim());
        r.setIcon(IconPicker.getSelected(iconGroup));
        r.setCategory(checkedKey(categoryGroup));
        r.setCountry(checkedKey(countryGroup));
        r.setDifficulty(checkedKey(difficultyGroup));
        // Servings are clamped to at least 1 and times to at least 0, so "0" or "abc" gives 1
        // serving and "-5" gives 0 minutes.
        r.setServings(Math.max(1, parseInt(etServings, 1)));
        r.setPrepMinutes(Math.max(0, parseInt(etPrep, 0)));
        r.setCookMinutes(Math.max(0, parseInt(etCook, 0)));
        String notes = etNotes.getText().toString().trim();
        r.setNotes(notes.isEmpty() ? null : notes);

        List<RecipeIngredient> ings = new java.util.ArrayList<>();
        for (int i = 0; i < ingredientsContainer.getChildCount(); i++) {
            View row = ingredientsContainer.getChildAt(i);
            String name = ((EditText) row.findViewById(R.id.etIngredientName))
                    .getText().toString().trim();
            // Rows without a name are dropped even if they have an amount or unit, which is why
            // blank placeholder rows never count as changes.
            if (name.isEmpty()) continue; // sin nombre → fila vacía, se ignora
            String amount = ((EditText) row.findViewById(R.id.etIngredientAmount))
                    .getText().toString().trim();
            // The tag holds the unit key set by setUnit, not the displayed label.
            Object unit = ((TextView) row.findViewById(R.id.btnIngredientUnit)).getTag();
            ings.add(new RecipeIngredient(amount, unit != null ? unit.toString() : "", name));
        }
        r.setIngredients(ings);

        List<String> steps = new java.util.ArrayList<>();
        for (int i = 0; i < stepsContainer.getChildCount(); i++) {
            String text = ((EditText) stepsContainer.getChildAt(i)
                    .findViewById(R.id.etStepText)).getText().toString().trim();
            if (!text.isEmpty()) steps.add(text); // los pasos vacíos se ignoran
        }
        r.setSteps(steps);

        // The photo path is part of the serialized form, so changing the photo alone counts as an
        // unsaved change.
        r.setImagePath(currentImagePath);
        return r;
    }

    /** Representación canónica del formulario (para comparar cambios y guardar el borrador). */
    private String formJson() {
        // Because readForm trims the text and drops blank rows, adding an empty row or trailing
        // spaces does not make the string differ from the baseline.
        return new Gson().toJson(readForm());
    }

    private void save() {
        Recipe form = readForm();
        // The title is checked on the trimmed value, so a title made only of spaces is rejected.
        if (form.getTitle().isEmpty()) {
            etTitle.setError(AppLanguage.str(R.string.enter_recipe_name));
            etTitle.requestFocus();
            // El campo está arriba del todo: si se guardó desde abajo hay
            // que llevar la vista al aviso.
            ((ScrollView) requireView().findViewById(R.id.scrollRecipeEditor))
                    .smoothScrollTo(0, 0);
            return; // el único obligatorio
        }

        Context ctx = requireContext();
        // Parte de la versión guardada para conservar los campos que el
        // formulario no toca.
        Recipe base = recipeId != null ? RecipeStore.get(ctx, recipeId) : null;
        // The stored recipe is reloaded rather than built from the form, so its id and any fields
        // the form does not edit carry over. A missing recipe gets a fresh one from
        // Recipe.createNew.
        Recipe saved = base != null ? base : Recipe.createNew();
        saved.setTitle(form.getTitle());
        saved.setIcon(form.getIcon());
        saved.setCategory(form.getCategory());
        saved.setCountry(form.getCountry());
        saved.setDifficulty(form.getDifficulty());
        saved.setServings(form.getServings());
        saved.setPrepMinutes(form.getPrepMinutes());
        saved.setCookMinutes(form.getCookMinutes());
        saved.setNotes(form.getNotes());
        saved.setIngredients(form.getIngredients());
        saved.setSteps(form.getSteps());
        // La foto original sustituida o quitada se borra del disco.
        if (originalImagePath != null && !originalImagePath.equals(currentImagePath)) {
            WalletImageStorage.delete(originalImagePath);
        }
        // Foto distinta de la original: el crédito guardado ya no corresponde.
        if (!Objects.equals(originalImagePath, currentImagePath)) {
            // A credit stays only if the photo path is unchanged, including when both paths are
            // null.
            saved.setPhotoCredit(null);
        }
        saved.setImagePath(currentImagePath);
        // Each save stamps the current time before the upsert.
        saved.setUpdatedAt(System.currentTimeMillis());
        RecipeStore.upsert(ctx, saved);
        // The draft is cleared and the baseline updated before the editor is popped, so the
        // onPause that follows finds no changes and writes no draft.
        clearDraft();
        // Lo guardado pasa a ser el nuevo original.
        originalImagePath = currentImagePath;
        initialFormJson = formJson();
        Toast.makeText(ctx, AppLanguage.str(R.string.recipe_saved), Toast.LENGTH_SHORT).show();

        // Nueva: tras cerrar el editor se abre su ficha; edición: solo se
        // cierra el editor.
        boolean isNew = recipeId == null;
        String returnId = saved.getId();
        // The FragmentManager is taken before popping, while the fragment is still attached.
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        fm.popBackStack();
        // Only a new recipe opens its detail screen, in detail_container, and that screen is added
        // to the back stack.
        if (isNew) {
            fm.beginTransaction()
                    .replace(R.id.detail_container, RecipeDetailFragment.newInstance(returnId))
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void close() {
        // This guards against dialog callbacks that arrive after the fragment was detached.
        if (!isAdded()) return;
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Atrás con cambios sin guardar: pregunta. «Ignorar» deshace lo cambiado
     * en esta sesión (foto recién puesta → archivo borrado; borrador borrado)
     * y cierra sin tocar lo guardado. Sin cambios devuelve false.
     */
    @Override
    public boolean handleBack() {
        // Returning false when nothing changed lets the back arrow close the editor directly.
        if (!isAdded() || formJson().equals(initialFormJson)) return false;
        new StyledDialogBuilder(requireContext())
                .setTitle(AppLanguage.str(R.string.discard_changes_title))
                .setMessage(AppLanguage.str(R.string.recipe_unsaved_changes))
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, w) -> save())
                .setNegativeButton(AppLanguage.str(R.string.btn_ignore), (d, w) -> {
                    // Ignore deletes a session photo but keeps the original, because the stored
                    // recipe still uses it.
                    if (currentImagePath != null && !currentImagePath.equals(originalImagePath)) {
                        WalletImageStorage.delete(currentImagePath);
                    }
                    // The baseline is taken after the photo is restored, so the formJson call
                    // right below captures the form as it is now.
                    currentImagePath = originalImagePath;
                    // Sin cambios pendientes: un onPause posterior no debe
                    // reescribir el borrador con los cambios descartados.
                    initialFormJson = formJson();
                    clearDraft();
                    close();
                })
                .show();
        // True means the back press was consumed, and the dialog buttons then save or close.
        return true; // el diálogo decide
    }
}
