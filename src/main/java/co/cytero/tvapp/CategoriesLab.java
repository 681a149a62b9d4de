package co.cytero.tvapp;

import java.util.ArrayList;
import java.util.List;

import co.cytero.core.api.model.CategoryContent;

/**
 * In-memory store of the Discover categories' content, filled from the data repository once the
 * app has started.
 */
public class CategoriesLab {

    private static final CategoriesLab INSTANCE = new CategoriesLab();

    private volatile List<CategoryContent> categories = new ArrayList<>();

    public static CategoriesLab get() {
        return INSTANCE;
    }

    public List<CategoryContent> getCategories() {
        return categories;
    }

    public void setCategories(List<CategoryContent> categories) {
        this.categories = new ArrayList<>(categories);
    }

    /** Null when no category has this id. */
    public CategoryContent getCategoryContentById(String id) {
        for (CategoryContent category : categories) {
            if (category.getCategoryId() != null && category.getCategoryId().equals(id)) return category;
        }
        return null;
    }
}
