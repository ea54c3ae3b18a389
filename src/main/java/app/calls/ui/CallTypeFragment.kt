/*
 * Lists calls of one CallType, read from the fragment's arguments, together with conference rooms,
 * both fed from an activity-scoped view model. onCreate reads the type and installs the adapter's
 * item listener, which opens call details, starts burn dialogs, or decides how a tapped conference
 * invite is joined. Once the view exists, observers on countsLiveData and callsLiveData push new
 * values into the injected adapter. Between onResume and onPause the fragment is registered on the
 * default EventBus: call-end and burn-all events reload calls, and a sticky rooms event replaces
 * the rooms value.
 */
package app.calls.ui

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.model.CallType
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity
import com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel
import com.fenvotor.saltim.db.Call
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import app.burn.MessageBurner
import app.databinding.CallTypeBindingBase
import app.dialogs2.BurnCallConfirmDialog
import app.dialogs2.BurnCallDialog
import app.voip.call.CallStateFlags
import permission.PermissionChecker
import app.calls.adapter.CallComparator
import app.calls.adapter.CallListAdapter
import dagger.hilt.android.internal.managers.ViewComponentManager as CallActivityHost
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import events.ConferenceInvite
import app.events.RoomJoinEvent
import app.events.BurntAllEvent
import events.RoomsUpdatedEvent
import events.CallEndEvent
import kotlinx.coroutines.launch
import fenvotor.com.saltim.R
import javax.inject.Inject

class CallTypeFragment : BaseListFragment() {
    @Inject
    lateinit var adapter: CallListAdapter
    @Inject
    lateinit var callService: CallStateFlags
    @Inject
    lateinit var burnService: MessageBurner
    @Inject
    lateinit var permissionService: PermissionChecker

    private lateinit var callType: CallType

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // callType is assigned in onCreate, which the fragment lifecycle runs before onCreateView,
        // so it is already set here.
        Timber.i("onCreateView: type $callType")
        val view: CallTypeBindingBase = CallTypeBindingBase.inflate(inflater, null, false)
        view.viewModel = viewModel
        return view.root
    }

    /* This fragment can be mounted for any CallType; the CALL_TYPE argument must be set. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When this fragment is created it must have the call type argument.
        callType = requireArguments().getSerializable("CALL_TYPE") as CallType

        adapter.itemListener = object : CallListAdapter.CallItemListener {
            override fun onCallDetails(call: Call) {
                val callId = call.id
                // Calls without an id are ignored; otherwise the id is passed as a Long under
                // EXTRA_CALL_ID.
                if (callId != null) {
                    val activity: Activity = requireActivity()
                    activity.startActivity(
                        Intent(activity, CallDetailActivity::class.java).putExtra("EXTRA_CALL_ID", callId.toLong())
                    )
                }
            }

            override fun onBurnCall(call: Call) {
                // Comparing with true treats a null conference flag as a one-to-one call.
                if (call.conference == true) {
                    BurnCallDialog(activity, call.call_id, context as CallActivityHost.FragmentContextWrapper?, burnService)
                } else {
                    BurnCallConfirmDialog(activity, call.contact_jid, call.call_id, context, burnService)
                }
            }

            override fun onRoomClick(invite: ConferenceInvite) {
                // Returns without any feedback when the application has no conference manager.
                val manager = SaltIMApplication.getInstance().getConferenceManager() ?: return

                // While the device audio mode is MODE_IN_CALL, joining is blocked and a toast is
                // shown instead.
                if (callService.systemService.audioManager.mode ==
                    AudioManager.MODE_IN_CALL) {

                    Toast.makeText(context, getString(R.string.end_gsm_to_continue), Toast.LENGTH_SHORT).show()
                    return
                }

                Timber.i("CALL-TYPE-FRAG tap-to-join clicked on conference")
                if (manager.activeConference != null) {
                    // Inside this branch the conference has not started, so the next test depends
                    // only on isUseConfigForm: false opens the incoming conference screen, and
                    // true reopens the outgoing screen.
                    if (!manager.activeConference!!.isConferenceStarted) {

                        if (manager.activeConference!!.isConferenceStarted || !manager.activeConference!!.isUseConfigForm) {

                            Timber.i("CALL-TYPE-FRAG tap-to-join clicked on conference. Presumably incoming as active conference is not null but also hasn't started yet and im not the owner")

                            ConferenceCallActivity.ConferenceCallIntents.startIncomingConference(requireContext(), invite.roomId)
                        } else {

                            Timber.i("CALL-TYPE-FRAG tap-to-join clicked on conference - active conference not null but it hasn't started. Should be outgoing conference so just return to conference call screen")
                            val intent = Intent(context, ConferenceCallActivity::class.java)
                            intent.putExtra("EXTRA_OUTGOING_MODE", true)
                            startActivity(intent)
                        }
                        // Either way the tap ends here, so only a missing or already-started
                        // conference reaches the join path below.
                        return
                    }
                }

                Timber.i("CALL-TYPE-FRAG tap-to-join clicked on conference - activeConference null? ${manager.activeConference == null} or not null and started? ${manager.activeConference?.isConferenceStarted ?: false}")
                // With all call permissions granted, joining is handed to subscribers of
                // RoomJoinEvent; otherwise permissions are requested and this tap does nothing
                // more.
                if (permissionService.hasAllCallPermissions()) {

                    EventBus.getDefault().post(RoomJoinEvent(invite))
                } else {
                    permissionService.requestCallPermissions(requireActivity())
                }
            }
        }
    }

    /**
     * Scoped to the hosting activity, so every CallTypeFragment in that activity shares one view
     * model and its LiveData.
     */
    private val viewModel: CallTypeFragmentViewModel by activityViewModels()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: CallEndEvent) {
        Timber.i("Received LogsUpdated Event. Refreshing call list")
        refreshCalls()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the register call in onResume; EventBus throws if an already registered
        // subscriber registers again, so the two calls must stay balanced.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        Timber.i("onResume: type $callType")
        EventBus.getDefault().register(this)
        // Non-sticky events posted while the fragment was paused are missed, so calls are reloaded
        // on every resume.
        refreshCalls()
    }

    private lateinit var recyclerView: RecyclerView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.i("onViewCreated: type $callType")

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        viewModel.countsLiveData.observe(viewLifecycleOwner) {
            Timber.i("CallList observer triggered. Updating adapter")
            // A null value leaves the adapter unchanged.
            if (it != null) {
                with(adapter) {
                    // Calls are the map's keys, sorted with CallComparator; callIndexes is cleared
                    // and then refilled with the whole map.
                    calls = it.keys.toList().sortedWith(CallComparator())
                    callIndexes.apply {
                        clear()
                        putAll(it)
                    }
                    notifyDataSetChanged()
                }
            }
        }

        viewModel.callsLiveData.observe(viewLifecycleOwner) {
            Timber.i("Rooms observer triggered. Updating adapter room size: ${it.size}")
            adapter.rooms = it
            adapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(event: RoomsUpdatedEvent) {
        Timber.i("Received RoomsUpdated Event. Refreshing conference rooms")

        // Because the event is sticky, the last RoomsUpdatedEvent is delivered again at each
        // registration in onResume; ThreadMode.MAIN supplies the main thread that setting value
        // directly requires.
        viewModel.callsLiveData.value = event.rooms
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: BurntAllEvent) {
        Timber.i("Received BurntAll event. Refreshing call list")
        refreshCalls()
    }

    private fun refreshCalls() {
        // The load runs in the view model's scope, so it outlives this fragment's view and is
        // cancelled only when the view model is cleared.
        viewModel.viewModelScope.launch {
            loadCalls(callType, viewModel)
        }
    }
}
