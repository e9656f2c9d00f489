/*
 * Shows the task tab: a login form for signed-out users and, for signed-in users, a week of daily
 * check-ins, two server-fetched task lists and a feed of recent incomes. Visibility changes, the
 * login form's callback and a matching activity result call isNeedLoadTask, which swaps the
 * signed-in and signed-out panels and, guarded by isLastLogin, fetches the task groups and
 * check-ins once per login. Each request goes through createServices with TaskServices, switches
 * to the main thread, then updates views looked up from the fragment's root view. TaskAdapter lays
 * both task groups into one RecyclerView, uses TaskLoading placeholders for loading and error
 * rows, and hands task clicks back through goTaskDetails.
 */
package com.bradarix.toutiao.fragments.maintab

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.framework.startFragment
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.isLogined
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.showToast
import com.bradarix.framework.page.Page
import com.bradarix.framework.widget.RecycleViewDivider
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.entity.task.CheckIn
import com.bradarix.toutiao.entity.task.Task
import com.bradarix.toutiao.fragments.MainTabBaseFragment
import com.bradarix.toutiao.fragments.maintab.task.CanMakeMoneyFragment
import com.bradarix.toutiao.fragments.maintab.user.LoginFragment
import com.bradarix.toutiao.httpapis.TaskServices
import com.bradarix.toutiao.utils.getTimeInterval
import com.bradarix.toutiao.utils.goTask
import com.bradarix.toutiao.utils.handleRxRetrofitError1
import com.bradarix.toutiao.utils.registerLoginChangeListener
import com.jakewharton.rxbinding2.view.clicks

/**
 * Every helper below finds its views through view!!, so each one needs the fragment's view to
 * exist when it runs.
 */
class TaskFragment : MainTabBaseFragment() {

    /**
     * True once the task groups and check-ins have been fetched for the current login.
     * isNeedLoadTask sets it after fetching and clears it when signed out, so showing the tab
     * again does not refetch.
     */
    private var isLastLogin = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_tasks, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rvTaskList = this.view!!.findViewById<RecyclerView>(R.id.rvTaskList)
        // A new view's adapter has no tasks yet, so the next check fetches them again.
        isLastLogin = false
        // A fresh adapter starts with loading placeholders in both groups, and task clicks are
        // routed to goTask.
        rvTaskList.adapter = TaskAdapter(rvTaskList.context).apply {
            goTaskDetails = { task ->
                this@TaskFragment.goTask(task)
            }
        }
        rvTaskList.addItemDecoration(
            RecycleViewDivider(rvTaskList.context, LinearLayoutManager.HORIZONTAL, 2,
                rvTaskList.resources.getColor(R.color.write_content_line_color))
        )

        // Only a sign-out is acted on here: clearing isLastLogin makes the next signed-in check
        // fetch again. A sign-in is picked up by the login form's callback or the next visibility
        // check.
        this.registerLoginChangeListener { isLogin ->
            if (!isLogin) {
                isLastLogin = false
            }
        }

        this.view!!.findViewById<LinearLayout>(R.id.layoutLoginNotShow).removeAllViews()
        val fgLogin = Fragment.instantiate(context, LoginFragment::class.java.name) as LoginFragment
        fgLogin.setOnSubmitCallBack(object : AppBaseSubmitFragment.OnSubmitCallBack {
            // Runs whatever submitOk is. isNeedLoadTask checks isLogined itself, so a failed login
            // just leaves the login panel showing.
            override fun onSubmit(submitOk: Boolean, isFinishedActivity: Boolean) {
                isNeedLoadTask()
                getIncentiveInfo()
            }
        })
        // A recreated view keeps the login fragment that the child fragment manager still holds.
        if (childFragmentManager.findFragmentById(R.id.layoutLoginNotShow) == null)
            childFragmentManager.beginTransaction().add(R.id.layoutLoginNotShow, fgLogin).commit()

        // The load-error panel doubles as a retry button for the check-in week.
        this.view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoadError).clicksNDBL(this).subscribe {
            getCheckInInfos()
        }

        // On success the button is disabled and relabelled locally, without refetching the week
        // list. Failures go to handleRxRetrofitError1 and leave the button enabled.
        this.view!!.findViewById<LinearLayout>(R.id.layoutTodayCheckIn).clicksNDBL(this).subscribe {
            this.createServices(TaskServices::class.java)
                .showProgress(this)
                .callNetData { it.checkIn() }
                .observeOnAndroidMain()
                .hideProgress(this)
                .subscribe({
                    showToast(R.string.task_check_in_today_ok_)
                    this.view!!.findViewById<LinearLayout>(R.id.layoutTodayCheckIn).isEnabled = false
                    this.view!!.findViewById<TextView>(R.id.tvTodayCheckIn).text = getString(R.string.task_today_check_in_ok)
                }, {
                    handleRxRetrofitError1(it)
                })
        }

        this.view!!.findViewById<LinearLayout>(R.id.layoutHowMakeMoney).clicksNDBL(this).subscribe {
            startFragment(CanMakeMoneyFragment::class.java)
        }

        with(this.view!!.findViewById<LinearLayout>(R.id.layoutIncentiveInfo)) {
            // INVISIBLE keeps the panel's space in the layout until showIncentiveInfo has rows to
            // show.
            visibility = View.INVISIBLE
        }
        getIncentiveInfo()
        // Loads only if the tab is visible now. Otherwise setUserVisibleHint does it when the tab
        // is shown.
        if (userVisibleHint) isNeedLoadTask()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 300 triggers the check, and it refetches only
        // if isLastLogin is still false.
        if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            isNeedLoadTask()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before the view exists, onViewCreated runs the check instead.
        if (isVisibleToUser && view != null) {
            isNeedLoadTask()
            getIncentiveInfo()
        }
    }

    /**
     * Swaps the signed-in and signed-out panels by login state. When signed in, it starts the
     * three fetches only on the first check since login.
     */
    private fun isNeedLoadTask() {
        if (this.isLogined()) {

            with(view!!.findViewById<LinearLayout>(R.id.layoutLoginNotShow)) {
                visibility = View.GONE
            }
            with(view!!.findViewById<LinearLayout>(R.id.layoutLoginShow)) {
                visibility = View.VISIBLE
            }
            // The three fetches run in parallel and each updates its own part of the screen. The
            // flag is set right away, not when the requests finish.
            if (!isLastLogin) {
                getTaskGroup1()
                getTaskGroup2()
                getCheckInInfos()
                isLastLogin = true
            }
        } else {
            with(view!!.findViewById<LinearLayout>(R.id.layoutLoginNotShow)) {
                visibility = View.VISIBLE
            }
            with(view!!.findViewById<LinearLayout>(R.id.layoutLoginShow)) {
                visibility = View.GONE
            }
            isLastLogin = false
        }
    }

    internal fun getCheckInInfos() {
        // Puts the check-in area into its loading state. The today button stays hidden until a
        // week list has arrived.
        view!!.findViewById<LinearLayout>(R.id.layoutTodayCheckIn).visibility = View.INVISIBLE
        view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoading).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoadError).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoaded).visibility = View.GONE

        this.createServices(TaskServices::class.java)
            .callNetData { it.getCheckInForWeekList() }
            .observeOnAndroidMain()
            .subscribe({ page: Page<CheckIn> ->
                showCheckInInfos(page.pageData)
                view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoading).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoadError).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoaded).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.layoutTodayCheckIn).visibility = View.VISIBLE
            }, {
                view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoading).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoadError).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoaded).visibility = View.GONE
            })
    }

    /**
     * Holds the three views of one hand-built check-in cell. showCheckInInfos keeps each holder in
     * its cell's tag rather than using an adapter.
     */
    class VHCheckIN(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val day: TextView = itemView.findViewById<TextView>(R.id.tvTaskCheckInDay)
        val count: TextView = itemView.findViewById<TextView>(R.id.tvTaskCheckInCount)
        val layoutCheckInBg: ViewGroup = itemView.findViewById<ViewGroup>(R.id.layoutCheckInBg)
    }

    /**
     * Rebuilds the check-in row from the server list. When there are more than seven entries, the
     * latest one sets the today button and the seven before it become the cells.
     */
    private fun showCheckInInfos(checkInList: List<CheckIn>) {
        // A weight of 1 on every cell makes the cells share the row's width evenly.
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            weight = 1f
        }
        var sortedCheckInList = checkInList.toMutableList()
        // Orders entries by date_, oldest first, with null entries moved to the front. The
        // comparator never returns 0, so entries with equal dates keep no defined order.
        sortedCheckInList.sortWith(Comparator { ci: CheckIn?, ci2: CheckIn? ->
            if (ci == null)
                return@Comparator -1
            else if (ci2 == null)
                return@Comparator 1
            else if (ci.date_.before(ci2.date_))
                return@Comparator -1
            else
                return@Comparator 1
        })


        // With seven or fewer entries, the today button keeps its previous state and every entry
        // becomes a cell.
        if (sortedCheckInList.size > 7) {
            val checkIn = sortedCheckInList[sortedCheckInList.size - 1]
            view!!.findViewById<LinearLayout>(R.id.layoutTodayCheckIn).isEnabled = !checkIn.isCheckIn()
            view!!.findViewById<TextView>(R.id.tvTodayCheckIn).text =
                if (checkIn.isCheckIn()) getString(R.string.task_today_check_in_ok) else getString(R.string.task_today_check_in)
            // For 10 entries, index 9 drives the today button and subList(2, 9) keeps indices 2 to
            // 8. For exactly 8 entries, subList(0, 7) keeps indices 0 to 6.
            sortedCheckInList = sortedCheckInList.subList(sortedCheckInList.size - 8, sortedCheckInList.size - 1)

        }

        // Clearing first keeps a reload, such as the one after a repair, from stacking a second
        // row of cells.
        view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoaded).removeAllViews()

        for (checkIn in sortedCheckInList) {
            // This local view shadows the fragment's view, so the parent lookup here still reads
            // the fragment's property and later lines use this.view.
            val view = layoutInflater.inflate(R.layout.item_task_check_in, view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInList), false)
            val viewHolder = VHCheckIN(view)
            viewHolder.count.text = "+" + checkIn.money
            // Keeps the text after the last hyphen of date. If date has no hyphen, lastIndexOf
            // gives -1 and the whole string is used.
            viewHolder.day.text = getString(R.string.task_check_in_day, checkIn.date.substring(checkIn.date.lastIndexOf("-") + 1))
            viewHolder.layoutCheckInBg.setBackgroundResource(
                if (checkIn.isCheckIn()) R.drawable.task_check_in_get_bg else R.drawable.task_check_in_noget_bg
            )
            view.tag = viewHolder
            this.view!!.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoaded).addView(view, lp)

            // Only days not yet checked in get a tap handler, which offers a repair.
            if (!checkIn.isCheckIn()) {
                view.clicksNDBL(this).subscribe {
                    // The dialog cannot be dismissed by back or outside taps, so the user must
                    // choose confirm or cancel.
                    AlertDialog.Builder(context)
                        .setTitle(R.string.task_check_in_repair_title)
                        .setMessage(getString(R.string.task_check_in_repair_msg, checkIn.getDate(), 99))
                        .setPositiveButton(R.string.task_check_in_repair_n, DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                            // The repair request sends the entry's date field, while the dialog
                            // message shows getDate().
                            this.createServices(TaskServices::class.java)
                                .showProgress(this)
                                .callNetData { it.checkInForRepair(checkIn.date) }
                                .observeOnAndroidMain()
                                .hideProgress(this)
                                .subscribe({
                                    showToast(getString(R.string.task_check_in_repair_ok, 99.toString()))
                                    // Refetching the week redraws the cells, so the repaired day
                                    // shows its checked-in background.
                                    getCheckInInfos()
                                }, {
                                    handleRxRetrofitError1(it)
                                })
                        })
                        .setNegativeButton(R.string.task_check_in_repair_cancel, null)
                        .setCancelable(false)
                        .show()
                }
            }
        }
    }

    /**
     * Fetches recent incomes and shows them only when the page has data. Errors are ignored and
     * the panel keeps whatever it last showed.
     */
    fun getIncentiveInfo() {
        this.createServices(TaskServices::class.java)
            .callNetData { it.getRecentUserIncome() }
            .observeOnAndroidMain()
            .subscribe({ page ->
                if (page.isHavePageData) {
                    showIncentiveInfo(page.pageData)
                }
            }, {
            })
    }

    fun showIncentiveInfo(incentiveInfo: List<TaskServices.ResultRecentUserIncome>) {
        val layoutIncentiveInfo = view!!.findViewById<LinearLayout>(R.id.layoutIncentiveInfo)
        // An empty list hides the panel without removing its rows.
        layoutIncentiveInfo.visibility = if (incentiveInfo.isEmpty()) View.INVISIBLE else View.VISIBLE
        // One line per recent income: who, how long ago, how much.
        layoutIncentiveInfo.removeAllViews()
        incentiveInfo.forEach {
            layoutIncentiveInfo.addView(TextView(context).apply {
                // The timestamp is multiplied by 1000 before it is passed to getTimeInterval.
                text = "${it.username}  ${context.getTimeInterval(it.timestamp * 1000)}  ${getString(R.string.task_name_make_money, it.income.toString())}"
            })
        }
    }

    /**
     * Shows the loading row for the first group, then fetches task list 1 and swaps in either the
     * tasks or an error row.
     */
    fun getTaskGroup1() {
        val adapter = view!!.findViewById<RecyclerView>(R.id.rvTaskList).adapter
        if (adapter is TaskAdapter) {
            adapter.setGroup1Loading()
        }
        this.createServices(TaskServices::class.java)
            .callNetData { it.getTaskList(1) }
            .observeOnAndroidMain()
            .subscribe({ page ->
                val adapter = view!!.findViewById<RecyclerView>(R.id.rvTaskList).adapter
                if (adapter is TaskAdapter) {
                    adapter.setGroup1Data(page.pageData)
                }
            }, {
                val adapter = view!!.findViewById<RecyclerView>(R.id.rvTaskList).adapter
                if (adapter is TaskAdapter) {
                    // The error row's retry calls this same method, which starts over with the
                    // loading row.
                    adapter.setGroup1LoadError(onReLoad = { getTaskGroup1() })
                }
            })
    }

    /**
     * Same flow as getTaskGroup1, for the second group and task list 2.
     */
    fun getTaskGroup2() {
        val adapter = view!!.findViewById<RecyclerView>(R.id.rvTaskList).adapter
        if (adapter is TaskAdapter) {
            adapter.setGroup2Loading()
        }
        this.createServices(TaskServices::class.java)
            .callNetData { it.getTaskList(2) }
            .observeOnAndroidMain()
            .subscribe({ page ->
                val adapter = view!!.findViewById<RecyclerView>(R.id.rvTaskList).adapter
                if (adapter is TaskAdapter) {
                    adapter.setGroup2Data(page.pageData)
                }
            }, {
                val adapter = view!!.findViewById<RecyclerView>(R.id.rvTaskList).adapter
                if (adapter is TaskAdapter) {
                    adapter.setGroup2LoadError(onReLoad = { getTaskGroup2() })
                }
            })
    }

    /**
     * Flattens two task groups into one list: a header at 0, group 1 tasks, a second header at
     * group 1 size + 1, then group 2 tasks. Each setter replaces one group's contents and redraws
     * everything.
     */
    class TaskAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Both groups start with one loading placeholder, so spinners show before any fetch
         * returns. Header text comes from onBindViewHolder, not from TaskGroup.name.
         */
        private val groups = listOf<TaskGroup>(
            TaskGroup(
                context.getString(R.string.task_group1_name),
                mutableListOf(TaskLoading())
            ),
            TaskGroup(
                context.getString(R.string.task_group1_name),
                mutableListOf(TaskLoading())
            )
        )
        /**
         * No-op until the fragment assigns a handler.
         */
        var goTaskDetails = { task: Task ->

        }

        fun setGroup1Data(tasks: List<Task>) {
            groups[0].tasks.clear()
            groups[0].tasks.addAll(tasks)
            notifyDataSetChanged()
        }

        fun setGroup2Data(tasks: List<Task>) {
            groups[1].tasks.clear()
            groups[1].tasks.addAll(tasks)
            notifyDataSetChanged()
        }

        /**
         * The error placeholder carries the retry action that VHTaskLoading runs on tap.
         */
        fun setGroup1LoadError(onReLoad: () -> Unit) {
            groups[0].tasks.clear()
            groups[0].tasks.add(TaskLoading(isLoading = false).apply {
                this.onReLoad = onReLoad
            })
            notifyDataSetChanged()
        }

        fun setGroup2LoadError(onReLoad: () -> Unit) {
            groups[1].tasks.clear()
            groups[1].tasks.add(TaskLoading(isLoading = false).apply {
                this.onReLoad = onReLoad
            })
            notifyDataSetChanged()
        }

        fun setGroup1Loading() {
            groups[0].tasks.clear()
            groups[0].tasks.add(TaskLoading(isLoading = true))
            notifyDataSetChanged()
        }

        fun setGroup2Loading() {
            groups[1].tasks.clear()
            groups[1].tasks.add(TaskLoading(isLoading = true))
            notifyDataSetChanged()
        }

        /**
         * Maps a list position to its task, with null for headers and out-of-range positions. With
         * 3 tasks in group 1 and 2 in group 2, positions 1 to 3 give group 1 tasks 0 to 2,
         * position 4 is a header, and positions 5 and 6 give group 2 tasks 0 and 1.
         */
        fun getTask(position: Int): Task? {
            if (position == 0) {
                return null
            } else if (position == groups[0].tasks.size + 1) {
                return null
            } else if (position > 0 && position < groups[0].tasks.size + 1) {
                return groups[0].tasks[position - 1]
            } else if (position > groups[0].tasks.size + 1) {
                // Subtracts both headers and group 1: with 3 tasks in group 1, position 5 maps to
                // 5 - 2 - 3 = 0.
                return if (position < groups[0].tasks.size + 1 + groups[1].tasks.size + 1) groups[1].tasks[position - 2 - groups[0].tasks.size] else null
            } else {
                return null
            }
        }

        /**
         * Types: 1 for a header, 2 for a loading row, 3 for a load-error row, 0 for a task. A
         * placeholder is always alone in its group, so only the first row of each group is tested.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0 ||
                position == groups[0].tasks.size + 1
            ) {
                1
            } else if (position == 1 &&
                getTask(position) is TaskLoading
            ) {
                if ((getTask(position) as TaskLoading).isLoading) {
                    2
                } else {
                    3
                }
            } else if (position == groups[0].tasks.size + 2 &&
                getTask(position) is TaskLoading
            ) {
                if (!(getTask(position) as TaskLoading).isLoading) {
                    3
                } else {
                    2
                }
            } else {
                0
            }
        }

        /**
         * Two header rows plus both groups. With 3 and 2 tasks this gives 7.
         */
        override fun getItemCount(): Int {
            return 1 + groups[0].tasks.size + 1 + groups[1].tasks.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            // Both headers share one view type, so the position decides which group name is shown.
            if (holder is VHTaskGroup) {
                holder.tvName.text =
                    if (position == 0) {
                        holder.tvName.context.resources.getString(R.string.task_group1_name)
                    } else if (position == groups[0].tasks.size + 1) {
                        holder.tvName.context.resources.getString(R.string.task_group2_name)
                    } else {
                        ""
                    }
            } else if (holder is VHTaskLoading) {
                holder.bindView(getTask(position) as TaskLoading)
            } else if (holder is VHTask) {
                val data = getTask(position)
                holder.tvTaskName.text = data?.name
                holder.tvTaskDetail.text = data?.desc
                holder.tvTaskSubmit.text =
                    if (TextUtils.isEmpty(data?.option?.name)) holder.tvTaskSubmit.context.getString(R.string.task_name_detail_submit)
                    else data?.option?.name
                // The submit button shows only for a real task whose goType is at least 10.
                if (data == null) {
                    holder.tvTaskSubmit.visibility = View.INVISIBLE
                } else {
                    holder.tvTaskSubmit.visibility = if (data.goType < 10) View.INVISIBLE else View.VISIBLE
                    // Tapping submit passes the bound task to goTaskDetails.
                    holder.tvTaskSubmit.clicks().subscribe {
                        goTaskDetails(data)
                    }
                }
                // The detail area is shown only for tasks whose status is 0.
                holder.layoutTaskDetail.visibility = if (getTask(position) != null && getTask(position)!!.status == 0) View.VISIBLE else View.GONE
                holder.tvTaskMakeMoney.text = holder.tvTaskMakeMoney.context.getString(R.string.task_name_make_money, data?.reward)
            }
        }

        /**
         * Types 2 and 3 share VHTaskLoading but inflate different layouts, a spinner or an error
         * row.
         */
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                1 -> return VHTaskGroup(LayoutInflater.from(parent!!.context).inflate(R.layout.item_task_group, parent, false))
                2 -> return VHTaskLoading(LayoutInflater.from(parent!!.context).inflate(R.layout.item_task_loading, parent, false))
                3 -> return VHTaskLoading(LayoutInflater.from(parent!!.context).inflate(R.layout.item_task_loading_error, parent, false))
                else -> return VHTask(LayoutInflater.from(parent!!.context).inflate(R.layout.item_task, parent, false))
            }
        }
    }

    /**
     * A task group's name, tasks and expanded flag. Adapter setters clear and refill tasks in
     * place.
     */
    data class TaskGroup(
        val name: String,
        var tasks: MutableList<Task>,
        var isExpandable: Boolean = false
    ) {
        /**
         * A header plus its tasks when expanded, or just the header when collapsed. An expanded
         * group of 3 tasks counts 4.
         */
        val count: Int
            get() = if (isExpandable) tasks.size + 1 else 1
    }

    class VHTaskGroup(iv: View) : RecyclerView.ViewHolder(iv) {
        var tvName: TextView = itemView.findViewById<TextView>(R.id.tvTaskGroupName)
    }

    class VHTask(itemView_: View) : RecyclerView.ViewHolder(itemView_) {
        var tvTaskName: TextView = itemView.findViewById<TextView>(R.id.iTvTaskName)
        var tvTaskMakeMoney: TextView = itemView.findViewById<TextView>(R.id.iTvTaskMakeMoney)
        var layoutTask: ViewGroup = itemView.findViewById<ViewGroup>(R.id.iLayoutTask)
        var layoutTaskDetail: ViewGroup = itemView.findViewById<ViewGroup>(R.id.iLayoutDetail)
        var tvTaskDetail: TextView = itemView.findViewById<TextView>(R.id.iTvTaskDetail)
        var tvTaskSubmit: TextView = itemView.findViewById<TextView>(R.id.iTvTaskDetailSubmit)
    }

    class VHTaskLoading(itemViewTL: View) : RecyclerView.ViewHolder(itemViewTL) {
        /**
         * Only an error row reacts to taps, by running its onReLoad. A loading row gets no
         * handler.
         */
        fun bindView(tl: TaskLoading) {
            if (!tl.isLoading) {
                itemView.clicks().subscribe {
                    tl.onReLoad()
                }
            }
        }
    }

    /**
     * A Task subtype used as a placeholder row: isLoading true for a spinner, false for a load
     * error. onReLoad is a no-op unless the adapter's error setters replace it.
     */
    class TaskLoading(var isLoading: Boolean = true) : Task() {
        var onReLoad = {
        }
    }
}
