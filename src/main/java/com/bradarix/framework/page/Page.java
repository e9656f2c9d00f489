/*
 * Holds one page of a paged result: a page number counted from 1, the page size, a total of pages
 * or items, and the page's items. Setters and getters clamp values into range: page number and
 * size are at least 1, totals are at least 0 and the data list is never null. The getters write
 * the clamped value back into the field. getTotalPage derives the page count from the item count
 * when no page count was given. The empty, first-page and last-page checks build on getTotalPage,
 * and the page-creation and neighbour methods build on those checks.
 */
package com.bradarix.framework.page;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分页的实体类。
 * 可以用来表示一页的数据。
 * 支持将存储页码的结构由下标为0的结构转换为第一页从1开始的结构。
 */

public class Page<T> implements Serializable, Cloneable {
    private final static long serialVersionUID = 1L;
    private int pageIndex;
    private int pageSize;
    private int totalPage;
    private long totalNum;
    private List<T> pageData;

    public Page() {

    }

    /**
     * @param pageIndex  当前页码，第一页位1
     * @param pageSize   页大小
     * @param totalPage  总页数
     * @param pageData   页数据
     */
    public Page(int pageIndex, int pageSize, int totalPage, List<T> pageData) {
        // Goes through the setters, so out-of-range arguments are clamped; e.g. a page index of 0
        // becomes 1.
        this();
        setPageIndex(pageIndex);
        setPageSize(pageSize);
        setTotalPage(totalPage);
        setPageData(pageData);
    }

    /**
     * @param pageIndex  当前页码，第一页位1
     * @param pageSize   页大小
     * @param totalNum   总个数
     * @param pageData   页数据
     */
    public Page(int pageIndex, int pageSize, long totalNum, List<T> pageData) {
        this();
        setPageIndex(pageIndex);
        setPageSize(pageSize);
        setTotalNum(totalNum);
        setPageData(pageData);
    }

    /**
     * @param pageIndex 当前页码，第一页位1
     */
    public Page(int pageIndex) {
        this();
        setPageIndex(pageIndex);
    }

    /**
     * @param pageIndex  当前页码，第一页位1
     * @param pageSize   页大小
     */
    public Page(int pageIndex, int pageSize) {
        this();
        setPageIndex(pageIndex);
        setPageSize(pageSize);
    }

    /**
     * @param pageIndex  当前页码，第一页位1
     * @param pageSize   页大小
     * @param totalPage  总页数
     */
    public Page(int pageIndex, int pageSize, int totalPage) {
        this();
        setPageIndex(pageIndex);
        setPageSize(pageSize);
        setTotalPage(totalPage);
    }

    /**
     * @param pageIndex  当前页码，第一页位1
     * @param pageSize   页大小
     * @param totalNum   总个数
     */
    public Page(int pageIndex, int pageSize, long totalNum) {
        this();
        setPageIndex(pageIndex);
        setPageSize(pageSize);
        setTotalNum(totalNum);
    }

    /**
     * 获取当前页码
     */
    public int getPageIndex() {
        if (pageIndex < 1) pageIndex = 1;
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        if (pageIndex < 1) {
            this.pageIndex = 1;
        } else {
            this.pageIndex = pageIndex;
        }
    }

    /**
     * 获取页大小
     */
    public int getPageSize() {
        if (pageSize < 1) pageSize = 1;
        return pageSize;
    }

    /**
     * 设置页大小
     */
    public void setPageSize(int pageSize) {
        if (pageSize < 1) {
            this.pageSize = 1;
        } else {
            this.pageSize = pageSize;
        }
    }

    /**
     * 获取总页数，未设置时由总个数和页大小计算
     */
    public int getTotalPage() {
        if (totalPage < 0) totalPage = 0;
        // Reads the pageSize field rather than the getter, so if the size was never set or read,
        // nothing is derived and 0 is returned. Rounds up: 45 items at size 10 give (45 + 9) / 10
        // = 5 pages. The result is stored, so later changes to totalNum or the size don't affect
        // it until setTotalPage(0) is called.
        if (totalPage == 0 && pageSize > 0) {
            long totalNum = getTotalNum();
            totalPage = (int) ((totalNum + pageSize - 1) / pageSize);
        }
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        if (totalPage < 0) {
            this.totalPage = 0;
        } else {
            this.totalPage = totalPage;
        }
    }

    /**
     * 获取总个数
     */
    public long getTotalNum() {
        if (totalNum < 0) totalNum = 0;
        return totalNum;
    }

    public void setTotalNum(long totalNum) {
        if (totalNum < 0) {
            this.totalNum = 0;
        } else {
            this.totalNum = totalNum;
        }
    }

    /**
     * 获取页数据。
     */
    public List<T> getPageData() {
        // Replaces a missing list with an empty one and keeps it, so the result is never null.
        if (pageData == null)
            pageData = new ArrayList<>();
        return pageData;
    }

    public void setPageData(List<T> pageData) {
        if (pageData == null)
            pageData = new ArrayList<>();
        this.pageData = pageData;
    }

    /**
     * 页数据是否存在
     */
    public boolean isHavePageData() {
        return getPageData().size() != 0;
    }

    /**
     * 当前页是否是空对象
     */
    public boolean isNoData() {
        // True when there are no pages, or when the only page is page 1 and it holds no items; &&
        // binds tighter than ||.
        return getTotalPage() == 0
                || getPageIndex() == 1 && getTotalPage() == 1 && !isHavePageData();
    }

    /**
     * 当前页是否是第一页
     */
    public boolean isFirstPage() {

        // A page without data counts as neither the first nor the last page.
        if (isNoData()) return false;

        return getPageIndex() == 1;
    }

    /**
     * 当前页是否是最后一页
     */
    public boolean isLastPage() {

        if (isNoData()) return false;

        return getTotalPage() == getPageIndex();
    }

    /**
     * 创建上一页
     */
    public Page<T> createPreviousPage() {

        // Returns null only on a first page that has data; without data it still builds a page,
        // and from page 1 the index 0 is clamped back to 1.
        if (isFirstPage()) return null;

        // The new page copies the size and both totals, including a derived page count, but not
        // the items, so its data starts empty.
        Page<T> previousPage = new Page<T>();
        previousPage.setPageIndex(getPageIndex() - 1);
        previousPage.setPageSize(getPageSize());
        previousPage.setTotalNum(getTotalNum());
        previousPage.setTotalPage(getTotalPage());
        return previousPage;
    }

    /**
     * 创建下一页
     */
    public Page<T> createNextPage() {

        // Returns null on the last page; without data the next index is still built.
        if (isLastPage()) return null;

        Page<T> nextPage = new Page<T>();
        nextPage.setPageIndex(getPageIndex() + 1);
        nextPage.setPageSize(getPageSize());
        nextPage.setTotalNum(getTotalNum());
        nextPage.setTotalPage(getTotalPage());
        return nextPage;
    }

    /**
     * 另一页是否是当前页的上一页
     */
    public boolean isPreviousPage(Page<T> page) {
        if (isFirstPage()) return false;
        // True when this page's index is exactly one above the other's; e.g. this is page 3 and
        // the other is page 2.
        return this.getPageIndex() == page.getPageIndex() + 1;
    }

    /**
     * 另一页是否是当前页的下一页
     */
    public boolean isNextPage(Page<T> page) {
        if (isLastPage()) return false;
        return this.getPageIndex() == page.getPageIndex() - 1;
    }

    @Override
    public Page<T> clone() throws CloneNotSupportedException {
        // super.clone already copies the fields; the list reference is shared, so both pages see
        // the same item list.
        Page<T> obj = (Page<T>) super.clone();
        obj.pageData = pageData;
        obj.pageIndex = pageIndex;
        obj.pageSize = pageSize;
        obj.totalNum = totalNum;
        obj.totalPage = totalPage;
        return obj;
    }
}
