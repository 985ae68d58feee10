/*
 * Describes one merchant application: a non-null id, the applying user, business details, a
 * license Image and contact information.
 */
package cn.talneno.model

import cn.talneno.core.model.User

data class MerchantApplication(
    val id: String,
    val user: User?,
    val merchantName: String?,
    val businessLicenseImage: Image?,
    val applicantName: String?,
    val applicantPosition: String?,
    val contactPhone: String?,
    val merchantLink: String?,
    val businessScope: String?
)
