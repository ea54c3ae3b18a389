/*
 * Shows a summary row for an iManage folder or workspace: its name, its owner, an access label and
 * an export button. Both bind methods compare the item's owner with the user id stored in
 * preferences, so preferenceService must be assigned before binding. A match gives Writable and
 * the enabled export icon; anything else gives Read-Only and the disabled icon.
 */
package com.fenvotor.saltim.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.content.res.AppCompatResources
import basewidgets.IManageDirectorySummaryViewBase
import app.databinding.ExportDetailsBindingBase
import com.fenvotor.saltim.imanage.network.entities.FoldersData
import com.fenvotor.saltim.imanage.network.entities.Workspace
import app.device.PreferenceService
import fenvotor.com.saltim.R

class IManageDirectorySummaryView(context: Context, attrs: AttributeSet?) :
    IManageDirectorySummaryViewBase(context, attrs, 0) {

    lateinit var preferenceService: PreferenceService
    private val binding = ExportDetailsBindingBase
        .inflate(LayoutInflater.from(context), this, false)

    init {
        addView(binding.root)
    }

    private fun getIManageUserId(): String? {
        val userId = preferenceService.getString("imanage_user_id", null)
        return userId
    }

    private fun setAccessText(text: String) {
        binding.accessText.text = text
    }

    private fun setFolderName(text: String) {
        binding.folderName.text = text
    }

    private fun setOwnerName(text: String) {
        binding.ownerName.text = text
    }

    fun bindFolder(folder: FoldersData) {
        // This is plain equality, so a missing stored id (null) never matches a non-null owner,
        // and such folders show as Read-Only.
        val enabled = folder.owner == getIManageUserId()
        binding.exportButton.setImageDrawable(AppCompatResources.getDrawable(
            context,
            if (enabled) R.drawable.ic_imanage_export else R.drawable.ic_imanage_export_disabled
        ))
        setFolderName(folder.name)
        setOwnerName(folder.owner)
        setAccessText(if (enabled) "Writable" else "Read-Only")
    }

    /**
     * Same rules as bindFolder, with the workspace name placed in the folder-name field.
     */
    fun bindWorkspace(workspace: Workspace) {
        val enabled = workspace.owner == getIManageUserId()
        binding.exportButton.setImageDrawable(AppCompatResources.getDrawable(
            context,
            if (enabled) R.drawable.ic_imanage_export else R.drawable.ic_imanage_export_disabled
        ))
        setFolderName(workspace.name)
        setOwnerName(workspace.owner)
        setAccessText(if (enabled) "Writable" else "Read-Only")
    }

    /**
     * The callback is attached whatever the ownership; only the icon and the label reflect access.
     */
    fun setExportClickListener(onClick: () -> Unit) {
        binding.exportButton.setOnClickListener { onClick() }
    }
}
