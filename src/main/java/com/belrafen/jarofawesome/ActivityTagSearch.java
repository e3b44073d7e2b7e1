package com.belrafen.jarofawesome;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.utils.DateTextHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityTagSearch extends ThemedActivity implements
        OptionsDialog.OptionsListener, ReorderTagsDialog.ReorderDialogListener {

    private static class TagSearchTask extends AsyncTask<Void, Void, Void> {

        // Use WeakReference to avoid memory leaks
        private final WeakReference<ActivityTagSearch> activityRef;
        String newTag;
        String query;
        String categoryFilter;
        List<String> results;

        TagSearchTask(ActivityTagSearch act, String query, String categoryFilter) {
            super();
            activityRef = new WeakReference<>(act);
            this.query = query;
            this.categoryFilter = categoryFilter;
        }

        // Stores the typed text as a possible new tag
        void setNewTag(String tag) {
            newTag = tag.trim();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            ActivityTagSearch activity = activityRef.get();
            // The activity may have been destroyed or be closing while the task is queued, and
            // then there is nothing to search for.
            if (activity == null || activity.isFinishing()) return null;

            NotesDatabase db = NotesDatabase.getInstance(activity);

            results = db.suggestTagNames(query, categoryFilter);

            // In tag-adding mode, the typed text is put at the top of the list
            // when it is not among the suggestions
            if (activity.addTagsMode && !newTag.isEmpty()
                    && !results.contains(newTag) && !results.contains(query.trim()))
                results.add(0, newTag);

            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            super.onPostExecute(arg);

            ActivityTagSearch activity = activityRef.get();
            // Results are dropped if the activity went away during the query, since its views can
            // no longer be updated.
            if (activity == null || activity.isFinishing()) return;

            activity.showSearchResults(results);
        }
    }

    ActivityTagSearch self = this;
    // Valor que se va a devolver, puede ser activo o inactivo
    boolean tagsActive;
    // Colores usados
    int tagBgColor;
    int accentColor;
    int grayColor;
    int whiteColor;
    int accentMedColor;
    int accentDarkColor;
    int footerColor;
    // Views relevantes
    View containerView;
    ScrollView scrollView;
    View headerView;
    TextView headerTitle;
    View headerButton;
    View sortButton;
    View reorderButton;
    View footerView;
    TextView tagTitle;
    LinearLayout selectedTagsLayout;
    View tagDeleteMsg;
    View tagScroll;
    LinearLayout searchTagsLayout;
    View noResultsView;
    SearchView searchView;
    EditText searchEditText;
    InputMethodManager inputMethodManager;
    // Tags
    List<String> selectedTags;
    List<String> tempTags;
    String categoryFilter = null;
    View okButton;
    ImageView okIcon;

    // Search box
    boolean waitingForKeyboard = false;
    String searchQuery = "";

    String[] orderByOptions = null;
    boolean addTagsMode = false; // Modo para editar/añadir etiquetas a una nota

    // Ciclo de vida
    // -------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the activity with OK and Cancel buttons
        setContentView(R.layout.activity_with_footer_ok);
        ( (ViewStub)findViewById(R.id.body_stub)).setLayoutResource(R.layout.activity_body_tag_search);
        ( (ViewStub)findViewById(R.id.body_stub)).inflate();

        // Inicializa las listas temporales de etiquetas
        selectedTags = new ArrayList<>();
        // Initialize colors
        accentColor = AppSettings.getThemeColor(this, R.attr.themeColorAccent);
        accentDarkColor = AppSettings.getThemeColor(this, R.attr.themeColorAccentDark);
        footerColor = AppSettings.getThemeColor(this, R.attr.themeColorFooter);
        accentMedColor = AppSettings.getThemeColor(this, R.attr.themeColorAccentMed);
        grayColor = ContextCompat.getColor(this, R.color.colorGris);
        whiteColor = ContextCompat.getColor(this, R.color.colorBlanco);

        // Restored state is used only when the tag list was saved. Otherwise the intent decides
        // between tag-editing mode and filter mode.
        if (savedInstanceState != null && savedInstanceState.containsKey("tempSelectedTags")) {
            // Inicializa con el estado ya gestionado
            tempTags = savedInstanceState.getStringArrayList("tempSelectedTags");
            // "active" is only written to the bundle when tagsActive is true, so its presence
            // alone restores the flag.
            tagsActive = savedInstanceState.containsKey("active");
            addTagsMode = savedInstanceState.getBoolean("addTags", false);
            tagBgColor = savedInstanceState.getInt("tagBgColor",
                    AppSettings.getThemeColor(self, R.attr.themeColorTagBg));
            // The filter text built earlier is restored as is, with the empty string when it is
            // absent, so it is not rebuilt from the settings.
            categoryFilter = savedInstanceState.getString("catFilter", "");

        }
        else {
            Intent intent = getIntent();
            // The presence of "tagString" alone selects tag-editing mode, even when its value is
            // null.
            if (intent.hasExtra("tagString")) {
                // Modo edición de tags de una nota
                addTagsMode = true;
                String selected = intent.getStringExtra("tagString");
                if (selected == null || selected.length() <= 2)
                    tempTags = new ArrayList<>();
                else {
                    // The tag string is expected to carry one delimiter character at each end and
                    // '|' between tags, so "|work|home|" becomes "work|home" and then ["work",
                    // "home"]. A string of length 2 or less holds no tag and gives an empty list.
                    String[] tags = selected.substring(1, selected.length()-1).split("\\|");
                    tempTags = Arrays.asList(tags);
                }
            }
            else // Modo filtro de búsqueda, inicializamos con los tags de la búsqueda anterior
                tempTags = AppSettings.getSelectedCategories(true);

            tagBgColor = intent.getIntExtra("tagBgColor",
                    AppSettings.getThemeColor(self, R.attr.themeColorTagBg));
            // Construye el filtro de categoría a partir de los IDs recibidos,
            // si hay alguno, o fuerza que sea vacío.
            String selectedCategories = intent.getStringExtra("selectedCats");
            if (selectedCategories == null)
                selectedCategories = "";
            buildCategoryFilter(selectedCategories);
        }

        // Inicializa las views relevantes
        initViews();

        // Añade las etiquetas preseleccionadas
        refreshSelectedTags();
        // The reorder button depends on the preselected tags, so it is updated after they are
        // added.
        updateReorderVisibility();

        // Inicializa el control de búsqueda
        setupSearchView();

        // Realiza una primera búsqueda
        startSearchTask();

        // Listener para el contenedor
        containerView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreHeader();
            }
        });

        // Configura los botones de aceptar y cancelar
        setupClickListeners();

        updateOkColors();
   }

    // Al volver a la actividad se restaura la cabecera
    @Override
    protected void onResume() {
        super.onResume();
        restoreHeader();
    }

    // Guarda el estado actual de la selección
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Archiva los tags seleccionados y algunos ajustes
        outState.putStringArrayList("tempSelectedTags", (ArrayList<String>) selectedTags);
        if (tagsActive)
            outState.putBoolean("active", true);
        outState.putBoolean("addTags", addTagsMode);
        outState.putInt("tagBgColor", tagBgColor);
        outState.putString("catFilter", categoryFilter);
    }

    private void initViews() {
        // Obtiene las principales vistas de la actividad
        containerView = findViewById(R.id.container);
        scrollView = containerView.findViewById(R.id.scroll);
        headerView = containerView.findViewById(R.id.header);
        headerTitle = containerView.findViewById(R.id.headerTitle);
        headerButton = findViewById(R.id.icon_header_button);
        sortButton = findViewById(R.id.icon_sort_button);
        reorderButton = findViewById(R.id.reorder_tag_icon);
        if (headerView != null) {
            if (addTagsMode) headerTitle.setText(R.string.select_tags);
            else headerTitle.setText(R.string.filter_by_tags);
            headerButton.setVisibility(View.VISIBLE);
            headerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrderByDialog();
                }
            });
            sortButton.setVisibility(View.GONE);
        }
        else {
            sortButton.setVisibility(View.VISIBLE);
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrderByDialog();
                }
            });
        }
        footerView = containerView.findViewById(R.id.footer);
        tagTitle = containerView.findViewById(R.id.tag_title);
        tagDeleteMsg = containerView.findViewById(R.id.tag_msg_delete);
        tagScroll = containerView.findViewById(R.id.tag_scroll);
        selectedTagsLayout = containerView.findViewById(R.id.selected_tags);
        searchTagsLayout = containerView.findViewById(R.id.search_tags);
        searchView = containerView.findViewById(R.id.tags_searchbox);
        // Toma el campo de texto interno del SearchView
        searchEditText = searchView.findViewById(R.id.search_src_text);
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        okButton = findViewById(R.id.button_ok);
        okIcon = findViewById(R.id.icon_ok);
        noResultsView = findViewById(R.id.search_tags_no_res);

        // Un click en el cuerpo restaura la cabecera
        findViewById(R.id.body_tag_search).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreHeader();
            }
        });

        // Prepara la opción de ordenar las etiquetas
        reorderButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ReorderTagsDialog fragment = new ReorderTagsDialog();
                    fragment.setTagsAndIndex(selectedTags, tagBgColor);
                    // Añade el fragmento del diálogo
                    fragment.show(self.getSupportFragmentManager(), "DialogReorder");
                } catch (IllegalStateException ignored) {
                }
            }
        });
    }

    private void setupClickListeners() {
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancela sin devolver datos
                setResult(RESULT_OK, null);
                finish();
            }
        });
        // Al cerrar esta ventana devolvemos los datos correspondientes a los tags seleccionados
        // en esta activity
        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Construye los datos de respuesta y finaliza la activity
                if (tagsActive) {
                    // Devuelve estos tags seleccionados como activos
                    if (addTagsMode) {
                        Intent data = new Intent();
                        // Devolvemos los tags separados con '|'
                        StringBuilder builder = new StringBuilder();
                        // Tags are joined with '|' and no outer delimiters. For example, ["work",
                        // "home"] gives "work|home".
                        for (String tag : selectedTags) {
                            if (builder.length() > 0)
                                builder.append("|");
                            builder.append(tag);
                        }
                        data.putExtra("selectedTags", builder.toString());
                        setResult(RESULT_OK, data);
                    } else {
                        // Selección para filtrado de notas
                        AppSettings.setSelectedCategories(true, selectedTags);
                        setResult(RESULT_OK, null);
                    }
                    finish();
                }
            }
        });
        updateOkColors();
    }

    private void updateSelectionState() {
        if (selectedTags.isEmpty()) {
            tagTitle.setText(R.string.no_tags_selected);
            tagDeleteMsg.setVisibility(View.GONE);
            tagScroll.setVisibility(View.GONE);
        } else {
            tagTitle.setText(R.string.selected_tags);
            tagDeleteMsg.setVisibility(View.VISIBLE);
            tagScroll.setVisibility(View.VISIBLE);
        }
    }

    private void updateOkColors() {
        // Actualiza la apariencia del botón para confirmar según el estado de la selección
        // y el modo de color del tema actual
        if (tagsActive) {
            // When the selection is active, the accent icon is used unless the theme is dark and
            // darkThemeActive is false, in which case the icon is white.
            if (AppSettings.darkThemeActive || !AppSettings.isDarkTheme())
                okIcon.setColorFilter(accentColor);
            else okIcon.setColorFilter(whiteColor);
            if (!AppSettings.darkThemeActive)
                okButton.setBackgroundColor(accentMedColor);
        } else {
            // When the selection is not active, the button goes back to the footer colour and the
            // icon is dimmed to match the theme.
            if (AppSettings.darkThemeActive)
                okIcon.setColorFilter(accentDarkColor);
            else
                okIcon.setColorFilter(grayColor);
            okButton.setBackgroundColor(footerColor);
        }
    }

    private void updateReorderVisibility() {
        // Reordering only makes sense with two or more tags, and only when editing a note's tags.
        if (addTagsMode && selectedTags.size() > 1)
            reorderButton.setVisibility(View.VISIBLE);
        else
            reorderButton.setVisibility(View.GONE);

    }

    private synchronized void scheduleKeyboardCheck() {
        // It will check the state of the keyboard every 300ms until it is hidden
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                // Mientras el teclado siga activo se vuelve a comprobar más tarde
                if (waitingForKeyboard && inputMethodManager.isAcceptingText())
                    scheduleKeyboardCheck();
                else {
                    waitingForKeyboard = false;
                    restoreHeader();
                }
            }
        }, 300);
    }

    private void buildCategoryFilter(String categoryIds) {

        // Convierte la cadena de IDs en un filtro de selección SQL
        if (!categoryIds.isEmpty()) {
            // Obtiene un filtro por categorías en formato SQL
            String[] categories = categoryIds.split(";");
            // Each numeric ID becomes one equality term joined by OR. For example, "3; 7;x" gives
            // "(_idCat = 3 OR _idCat = 7)". Entries that fail to parse as long are skipped, so
            // only numbers reach the SQL text. If nothing parses, the filter is the empty string.
            StringBuilder filterBuilder = new StringBuilder("");
            for (String aCat : categories) {
                long catId;
                try {
                    catId = Long.parseLong(aCat.trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (filterBuilder.length() > 0)
                    filterBuilder.append(" OR ");
                filterBuilder.append("_idCat = ").append(catId);
            }
            // Pone entre paréntesis la selección compleja
            if (filterBuilder.length() > 0)
                categoryFilter = "(" + filterBuilder + ")";
            else
                categoryFilter = "";
        } else
            categoryFilter = "";
    }

    private String getCategoryFilter() {

        // Construye el filtro de categoría si todavía no estaba creado, a partir de los ajustes
        if (categoryFilter == null)
            buildCategoryFilter(TextUtils.join(";", AppSettings.selectedCategoryIds));

        return categoryFilter;
    }

    // Muestra la lista de opciones para ordenar las etiquetas
    private void showOrderByDialog() {
        restoreHeader();
        // Muestra las opciones en el diálogo
        try {
            if (orderByOptions == null)
                orderByOptions = getResources().getStringArray(R.array.order_by_options);
            OptionsDialog fragment = new OptionsDialog();
            fragment.setTitleRes(R.string.order_by);
            fragment.setLabels(orderByOptions);
            fragment.setValues(orderByOptions);
            fragment.setDialogType(18);
            fragment.setRetainInstance(true);
            // Add fragment to activity and show
            fragment.show(getSupportFragmentManager(), "DialogOptions");
        } catch (IllegalStateException ignored) {
        }
    }

    private void startSearchTask() {

        // Antes de nada elimina los resultados de una búsqueda anterior
        searchTagsLayout.removeAllViews();
        noResultsView.setVisibility(View.GONE);

        // Si es necesario ignora las tildes
        String tempQuery = searchQuery;
        // With tildes ignored, the query passed to the database becomes an accent-insensitive
        // pattern.
        if (AppSettings.searchIgnoreTildes)
            tempQuery = DateTextHelper.toAccentInsensitiveRegex(tempQuery);
        // Inicializa la tarea de búsqueda con el filtro de categorías si existe
        TagSearchTask searchTask = new TagSearchTask(self, tempQuery, getCategoryFilter());
        // Sólo si se está en modo edición
        if (addTagsMode) searchTask.setNewTag(searchQuery);
        searchTask.execute();
    }

    // Configura el control para buscar etiquetas
    private void setupSearchView() {
        // Set the searchbox default state
        searchView.setIconified(false);
        // Sets the current query
        searchView.setQuery(searchQuery, false);
        // Plain text input
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        // Obtiene el manejador de búsqueda por el contexto de la actividad
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Captura el objeto de información de la búsqueda por el nombre de componente
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        searchView.setSearchableInfo(searchableInfo);
        // Escucha los cambios del texto de búsqueda
        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                startSearchTask();
                return true;
            }
            @Override
            public boolean onQueryTextChange(String query) {

                boolean search = false;
                // This branch runs when the last remaining character has just been deleted. It
                // does not start a new search.
                if (query.isEmpty() && searchQuery.length() == 1) {
                    // Replaces the quote character by a non-special one
                    query = query.replace("\"", "“");
                    searchQuery = query;
                    // Ensures the replacement it is properly set on the view
                    searchView.setQuery(query, false);
                }
                else if (!query.isEmpty()) {
                    // Si estamos editando añadimos la etiqueta en curso a la lista de etiquetas
                    // seleccionadas y limpiamos la cadena actual
                    if (query.endsWith(",")) {
                        if (addTagsMode) {
                            addSelectedTag(query.substring(0, query.length() - 1));
                            // Resets the query and the search view
                            searchQuery = "";
                            searchEditText.setText("");
                            searchView.setQuery("", false);
                            if (!tagsActive) {
                                tagsActive = true;
                                updateOkColors();
                            }
                        } else {
                            // If not in edit mode we just remove the comma
                            query = query.substring(0, query.length() - 1);
                            searchEditText.setText(query);
                            searchView.setQuery(query, false);
                        }
                    } else {
                        search = true;
                    }
                    // Store the current query as the search query
                    searchQuery = query;
                }
                else {
                    search = true;
                }
                // Realiza la búsqueda
                if (search) {
                    startSearchTask();
                    // If we come from the header we must hide it
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                        footerView.setVisibility(View.GONE);
                    }
                    // The scroll is delayed so it runs after the header and footer have been
                    // hidden and the layout has changed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, searchView.getTop());
                        }
                    }, 200);
                }
                return true;
            }
        });
        // We need a listener for the "x" to detect when we have reached an empty query
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty query, the close button acts as a dismiss and leaves the search
                // box. Otherwise it only clears the text and searches again.
                if (searchQuery.isEmpty()) {
                    // We have reached the empty state, so the keyboard is hidden
                    if (getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    restoreHeader();
                } else {
                    searchQuery = "";
                    searchEditText.setText("");
                    searchView.setQuery("", false);
                    startSearchTask();
                }
            }
        });
        // Al ganar el foco desplaza hasta el buscador; al perderlo restaura la cabecera
        searchView.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (searchView.hasFocus()) {
                    // Scroll to the search box after 200ms
                    new Handler().postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, searchView.getTop());
                        }
                    }, 200);
                } else {
                    restoreHeader();
                }
            }
        });
        // Ajusta el tamaño del texto del cuadro de búsqueda
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp18));
        // Search action without fullscreen or extracted UI
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        searchEditText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (searchEditText.hasFocus()) {
                    // Scroll to the text field
                    scrollView.scrollTo(0, searchEditText.getTop());
                    // If we come from the header we must hide it
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                        footerView.setVisibility(View.GONE);
                    }
                    // Showing the keyboard starts the polling that restores the header once the
                    // keyboard is hidden.
                    inputMethodManager.showSoftInput(view.findFocus(), 0);
                    waitingForKeyboard = true;
                    scheduleKeyboardCheck();
                }
                else if (inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
                    waitingForKeyboard = true;
                    scheduleKeyboardCheck();
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these finishing actions hides the keyboard. Returning false leaves the
                // default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    restoreHeader();
                }
                return false;
            }
        });
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scroll to the search box
                scrollView.scrollTo(0, searchView.getTop());
                // If we come from the header we must hide it
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                    footerView.setVisibility(View.GONE);
                }
            }
        });
        // Ensures the search view starts without focus
        searchView.clearFocus();
        // And if the query was empty we must restore the header
        if (searchQuery.isEmpty()) restoreHeader();
    }

    public void restoreHeader() {
        // Oculta el teclado con certeza
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        // Make sure the SearchView loses focus
        searchView.clearFocus();
        // Flag back
        waitingForKeyboard = false;
        // Muestra de nuevo la cabecera y el pie si existen
        if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
        }
        // The container takes focus so that focus does not move back into the search field.
        containerView.requestFocus();
        scrollView.scrollTo(0, 0);
    }

    // Añade la etiqueta al listado y al diseño
    private void addSelectedTag(String newTag) {
        // In case the tag already exists we do nothing
        if (!selectedTags.contains(newTag)) {
            // Add now the new tag
            selectedTags.add(newTag);
            // Con la primera etiqueta añadida se actualiza la cabecera de la selección
            if (selectedTags.size() < 2)
                updateSelectionState();
            // Add to the layout
            FrameLayout tagView = CategoryLayoutBuilder.createColoredTagView(self, newTag, tagBgColor);
            tagView.setTag(newTag);
            // Al pulsar la etiqueta se quita de las seleccionadas
            tagView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Quitamos la etiqueta pulsada
                    selectedTags.remove((String) v.getTag());
                    selectedTagsLayout.removeView(v);
                    // Mientras no haya más de una etiqueta se oculta cierto contenido
                    if (selectedTags.size() < 2) {
                        updateSelectionState();
                        updateReorderVisibility();
                    }
                    // Any removal counts as a change and turns on the OK button.
                    if (!tagsActive) {
                        tagsActive = true;
                        updateOkColors();
                    }
                }
            });
            selectedTagsLayout.addView(tagView);
            // Update the reorder visibility if needed
            updateReorderVisibility();
        }
    }

    // Muestra los resultados que cumplen la condición de búsqueda
    private void showSearchResults(List<String> tags) {
        // Construye los botones coloreados, o muestra mensaje de no resultados
        if (!tags.isEmpty()) {
            searchTagsLayout.removeAllViews();
            for (String tag : tags) {
                FrameLayout tagView = CategoryLayoutBuilder.createColoredTagView(self, tag, tagBgColor);
                tagView.setTag(tag);
                tagView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A picked suggestion leaves the results list and moves into the
                        // selection.
                        searchTagsLayout.removeView(v);
                        restoreHeader();
                        // Añade la etiqueta pulsada a las seleccionadas
                        addSelectedTag((String) v.getTag());
                        // La selección ha cambiado
                        if (!tagsActive) {
                            tagsActive = true;
                            updateOkColors();
                        }
                    }
                });
                searchTagsLayout.addView(tagView);
                // The layout parameters are read after addView, because the parent sets them when
                // the view is added.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)tagView.getLayoutParams();
                params.bottomMargin = AppSettings.dp12Px;
                tagView.setLayoutParams(params);
            }
        } else if (!searchQuery.isEmpty())
            noResultsView.setVisibility(View.VISIBLE);
    }

    // The sort dialog answers through onOptionsSelected
    @Override
    public void onOptionsSelected(DialogFragment dialog) {
        onFilterConfirmed(dialog);
    }

    // Respuesta de los diálogos de ordenación y de reordenado de etiquetas
    @Override
    public void onFilterConfirmed(DialogFragment fragment) {
        // Repite la búsqueda o recarga las etiquetas según el diálogo
        if (OptionsDialog.class.equals(fragment.getClass())) {
            // The sort dialog only changes how results are ordered, so rerunning the search is
            // enough.
            startSearchTask();
        } else if (ReorderTagsDialog.class.equals(fragment.getClass())) {
            // The list must be emptied before refreshing, otherwise addSelectedTag would skip
            // every tag as a duplicate and the new order would be lost.
            selectedTags = new ArrayList<>();
            // The reordered tags become the source that refreshSelectedTags rebuilds from.
            tempTags = ((ReorderTagsDialog) fragment).getTags();
            refreshSelectedTags();
            // Marca la selección como modificada
            if (!tagsActive) {
                tagsActive = true;
                updateOkColors();
            }
        }
    }

    // Re-dispone los tags asignados
    private void refreshSelectedTags() {
        // Si existen se asignan los tags iniciales
        selectedTagsLayout.removeAllViews();
        if (!tempTags.isEmpty()) {
            for (String tag : tempTags) {
                addSelectedTag(tag);
            }
        }
        // Updates the view elements that depend on the number of selected tags
        updateSelectionState();
    }
}
