/*
 * Converts Page objects to and from JSON for Gson, with configurable property names. The factories
 * set the key names and choose whether serialize writes the page count or the item count.
 * deserialize reads whichever of the two totals are present, regardless of that choice. When
 * reading, the element type comes from the requested generic type, so each entry of the data array
 * is deserialized as that type. A first page that arrives with items but no totals gets its item
 * count filled in from the list.
 */
package com.bradarix.framework.page;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * gson的分页实体类转换器。
 * 如果要将分页对象转化为Json，可以加上这个转换器。
 * 或者是将分页的数据结构改为和这个转换器一样的数据结构。
 */

public class PageGsonTypeAdapter implements JsonSerializer<Page>, JsonDeserializer<Page> {
    private String pageIndexKey = "pageIndex";
    private String pageSizeKey = "pageSize";
    private String totalPageKey = "totalPage";
    private String totalNumKey = "totalNum";
    private String pageDataKey = "pageData";
    /**
     * Affects only serialize: true writes the page count under totalPageKey, false writes the item
     * count under totalNumKey.
     */
    private boolean isUsedTotalPage = true;

    /**
     * Private, so instances are created only through the factories.
     */
    private PageGsonTypeAdapter() {
    }

    /**
     * 使用默认的key进行配置。使用总页数配置。
     */
    public static PageGsonTypeAdapter getAdapterByTotalPage() {
        PageGsonTypeAdapter pageGsonTypeAdapter = new PageGsonTypeAdapter();
        pageGsonTypeAdapter.isUsedTotalPage = true;
        return pageGsonTypeAdapter;
    }

    /**
     * 使用默认的key进行配置。使用总个数配置。
     */
    public static PageGsonTypeAdapter getAdapterByTotalNum() {
        PageGsonTypeAdapter pageGsonTypeAdapter = new PageGsonTypeAdapter();
        pageGsonTypeAdapter.isUsedTotalPage = false;
        return pageGsonTypeAdapter;
    }

    /**
     * 为空的key使用默认值。使用总页数配置。
     */
    public static PageGsonTypeAdapter getAdapterByTotalPage
            (String pageIndexKey,
             String pageSizeKey,
             String totalPageKey,
             String pageDataKey)
    {
        // Null or empty keys keep the defaults. totalNumKey also keeps its default, so deserialize
        // still reads a "totalNum" property.
        PageGsonTypeAdapter pageGsonTypeAdapter = new PageGsonTypeAdapter();
        if (!TextUtils.isEmpty(pageIndexKey))
            pageGsonTypeAdapter.pageIndexKey = pageIndexKey;

        if (!TextUtils.isEmpty(pageSizeKey))
            pageGsonTypeAdapter.pageSizeKey = pageSizeKey;

        if (!TextUtils.isEmpty(totalPageKey))
            pageGsonTypeAdapter.totalPageKey = totalPageKey;

        if (!TextUtils.isEmpty(pageDataKey))
            pageGsonTypeAdapter.pageDataKey = pageDataKey;

        pageGsonTypeAdapter.isUsedTotalPage = true;

        return pageGsonTypeAdapter;
    }

    /**
     * 为空的key使用默认值。使用总个数配置。
     */
    public static PageGsonTypeAdapter getAdapterByTotalNum
            (String pageIndexKey,
             String pageSizeKey,
             String totalNumKey,
             String pageDataKey)
    {
        // Works the same way; totalPageKey keeps its default "totalPage" for reading.
        PageGsonTypeAdapter pageGsonTypeAdapter = new PageGsonTypeAdapter();
        if (!TextUtils.isEmpty(pageIndexKey))
            pageGsonTypeAdapter.pageIndexKey = pageIndexKey;

        if (!TextUtils.isEmpty(pageSizeKey))
            pageGsonTypeAdapter.pageSizeKey = pageSizeKey;

        if (!TextUtils.isEmpty(totalNumKey))
            pageGsonTypeAdapter.totalNumKey = totalNumKey;

        if (!TextUtils.isEmpty(pageDataKey))
            pageGsonTypeAdapter.pageDataKey = pageDataKey;

        pageGsonTypeAdapter.isUsedTotalPage = false;

        return pageGsonTypeAdapter;
    }

    @Override
    public Page deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A missing element or a JSON null yields null rather than an empty page.
        if (json == null || json.isJsonNull())
            return null;
        // This is the element type of Page<T>, or null when the type is a raw Page, whose elements
        // are then read as plain objects.
        Type modelType = getPageInnerType(typeOfT);

        Page pageData = null;
        try {
            // Uses Page's public no-argument constructor; the two reflection exceptions caught
            // below give a null result. A non-object element makes getAsJsonObject throw, and that
            // exception is not caught here.
            pageData = Page.class.newInstance();
            JsonObject page = json.getAsJsonObject();

            // Absent keys leave the Page defaults; present values go through the setters and are
            // clamped.
            if (page.has(pageIndexKey))
                pageData.setPageIndex(page.get(pageIndexKey).getAsInt());

            if (page.has(pageSizeKey))
                pageData.setPageSize(page.get(pageSizeKey).getAsInt());

            if (page.has(totalNumKey))
                pageData.setTotalNum(page.get(totalNumKey).getAsLong());

            if (page.has(totalPageKey))
                pageData.setTotalPage(page.get(totalPageKey).getAsInt());

            if (page.has(pageDataKey)) {
                JsonElement jsonArr = page.get(pageDataKey);
                // Builds ArrayList<T> so Gson's context creates each item as the element type; for
                // a raw Page the items get Gson's default mapping for Object.
                List list = context.deserialize(jsonArr, type(ArrayList.class, modelType != null ? modelType : Object.class));
                pageData.setPageData(list);
            }

            // 如果页码是1，并且页数据存在，并且总页数是0，则根据页数据修正页大小和总个数。
            if (pageData.getPageIndex() == 1 && pageData.isHavePageData() && pageData.getTotalPage() == 0) {
                if (pageData.getPageSize() == 0) {
                    pageData.setPageSize(pageData.getPageData().size());
                }
                // Here getTotalPage was 0 because no positive total was given. For example, page 1
                // with pageSize 10 and 3 items gets totalNum 3, and a later getTotalPage computes
                // (3 + 9) / 10 = 1 page.
                pageData.setTotalNum(pageData.getPageData().size());
            }
        } catch (InstantiationException e) {
            pageData = null;
        } catch (IllegalAccessException e) {
            pageData = null;
        }
        return pageData;
    }

    @Override
    public JsonElement serialize(Page src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null)
            return JsonNull.INSTANCE;

        JsonObject jsonElements = new JsonObject();
        jsonElements.addProperty(pageIndexKey, src.getPageIndex());
        jsonElements.addProperty(pageSizeKey, src.getPageSize());

        // getTotalPage may first derive the page count from totalNum and store it, as in Page.
        if (isUsedTotalPage)
            jsonElements.addProperty(totalPageKey, src.getTotalPage());
        else
            jsonElements.addProperty(totalNumKey, src.getTotalNum());

        // getPageData never returns null, so the data key always receives the list's serialized
        // form, even for a page with no items.
        jsonElements.add(pageDataKey, context.serialize(src.getPageData()));
        return jsonElements;
    }

    /**
     * 获取实体的类型Type
     */
    static Type getPageInnerType(Type type) {
        // Page<User> gives User; a raw Page, or a Page with no type arguments, gives null.
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            if (pt.getActualTypeArguments().length > 0) {
                return pt.getActualTypeArguments()[0];
            }
        }
        return null;
    }

    /**
     * 构建type
     */
    static ParameterizedType type(final Class raw, final Type... args) {
        // A minimal ParameterizedType with no owner type, enough for Gson to resolve ArrayList<T>
        // in deserialize.
        return new ParameterizedType() {
            public Type getRawType() {
                return raw;
            }

            public Type[] getActualTypeArguments() {
                return args;
            }

            public Type getOwnerType() {
                return null;
            }
        };
    }
}
