// Stand-in for TagsEditText (mabbas007:tagsedittext, not served by any registry); see README. A small working
// replacement with only the members the app calls: it holds a list of tags, shows them as comma-separated text,
// turns the typed text into tags when editing ends, and tells its listener.
package mabbas007.tagsedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TagsEditText extends AppCompatAutoCompleteTextView {

    public interface TagsEditListener {
        void onTagsChanged(Collection<String> tags);

        void onEditingFinished();
    }

    private final List<String> tags = new ArrayList<>();
    private TagsEditListener listener;
    private boolean tagsWithSpaces;

    public TagsEditText(Context context) {
        super(context);
        init();
    }

    public TagsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setTags(getText().toString().split(tagsWithSpaces ? "," : "[,\\s]"));
                if (listener != null) listener.onEditingFinished();
            }
            return false;
        });
    }

    public void setTagsListener(TagsEditListener listener) {
        this.listener = listener;
    }

    public void setTagsWithSpacesEnabled(boolean enabled) {
        tagsWithSpaces = enabled;
    }

    public List<String> getTags() {
        return new ArrayList<>(tags);
    }

    public void setTags(String... newTags) {
        tags.clear();
        if (newTags != null) {
            for (String tag : Arrays.asList(newTags)) {
                if (tag != null && !tag.trim().isEmpty()) tags.add(tag.trim());
            }
        }
        setText(String.join(", ", tags));
        if (listener != null) listener.onTagsChanged(getTags());
    }
}
