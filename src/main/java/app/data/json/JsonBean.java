package app.data.json;

/**
 * Marks a class whose fields are a JSON shape exchanged with the web front end (Gson reads and
 * writes them by field name).
 */
public interface JsonBean {
}
