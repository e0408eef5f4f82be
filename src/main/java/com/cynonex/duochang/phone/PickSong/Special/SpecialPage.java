/*
 * Registers two category sections, topics and sub-topics, each with its own list state and model,
 * and opens SpecialSongPage for a tapped item. The sub-topic model's load result supplies the
 * topic id that sub-topic items are opened under.
 */
package com.cynonex.duochang.phone.PickSong.Special;

import com.cynonex.Common.Operation.SpecialOperation.SpecialSubTypeOperation;
import com.cynonex.Common.model.ListItem;
import com.cynonex.duochang.phone.PickSong.SongListPage;
import com.cynonex.duochang.phone.PickSong.Special.SpecialSong.SpecialSongPage;
import com.cynonex.duochang.phone.PickSong.Special.SpecialSubType.SpecialSubTypeModel;
import com.cynonex.duochang.phone.PickSong.TypeList.TypeListState;
import com.cynonex.duochang.phone.PickSong.songlist.CategoryPage;

/**
 * The song lists: the topics (歌单), then the sub-topics of the featured one. Each opens its songs.
 */
public class SpecialPage extends CategoryPage {
    /**
     * Topics are added first in createSections, so they are section 0; any other section is
     * treated as sub-topics.
     */
    static final int SECTION_TOPICS = 0;

    private final TypeListState topics = new TypeListState();
    private final TypeListState subTopics = new TypeListState();
    /** The topic the sub-topics belong to. */
    private String subTopicsTopicId = null;

    @Override
    protected void createSections() {
        addSection("歌单", topics, new SpecialTypeModel(topics));
        addSection("分类歌单", subTopics, new SpecialSubTypeModel(subTopics));
    }

    @Override
    protected void onSectionLoaded(int section, Object result) {
        if (result instanceof SpecialSubTypeOperation.SpecialSubTypeOperationResult) {
            // Only the sub-topic result carries topicId; results of other types leave the stored
            // id as it was.
            subTopicsTopicId = ((SpecialSubTypeOperation.SpecialSubTypeOperationResult) result).topicId;
        }
    }

    @Override
    protected void openItem(int section, ListItem item) {
        SongListPage.SongListParams songParams = new SongListPage.SongListParams(getTabIndex());
        // A topic opens with its own id as listId. A sub-topic opens with the stored topic id as
        // listId and its group id as id, which SpecialSongPage turns into a sub-topic request.
        if (section == SECTION_TOPICS) {
            songParams.listId = item.id;
            songParams.title = item.name;
        } else {
            songParams.listId = subTopicsTopicId;
            songParams.id = item.groupId;
            songParams.title = item.groupName;
        }
        getActivity().startPage(SpecialSongPage.class, songParams);
    }

    @Override
    protected String getPageTitle() {
        String title = super.getPageTitle();
        // Falls back to 歌单 when the params give no title.
        return null == title ? "歌单" : title;
    }
}
