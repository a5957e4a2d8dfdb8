package kotlinx.android.synthetic.main.fragment_profile

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.drasario.wapa.R

// Views of layout fragment_profile, as the retired Kotlin Android Extensions plugin gave them.
val Fragment.ivAccountPhoto: ImageView get() = requireView().findViewById(R.id.ivAccountPhoto)
val Fragment.ivIconFavourite: View get() = requireView().findViewById(R.id.ivIconFavourite)
val Fragment.ivButtonSendMessage: View get() = requireView().findViewById(R.id.ivButtonSendMessage)
val Fragment.tvTrackButtonOne: TextView get() = requireView().findViewById(R.id.tvTrackButtonOne)
val Fragment.tvTrackButtonTwo: TextView get() = requireView().findViewById(R.id.tvTrackButtonTwo)
val Fragment.tvTrackButtonThree: TextView get() = requireView().findViewById(R.id.tvTrackButtonThree)
val Fragment.tvInstagram: TextView get() = requireView().findViewById(R.id.tvInstagram)
val Fragment.tvTwitter: TextView get() = requireView().findViewById(R.id.tvTwitter)
val Fragment.tvTrustLevelAccountType: TextView get() = requireView().findViewById(R.id.tvTrustLevelAccountType)
val Fragment.tvTrustLevelVerifiedPhotos: TextView get() = requireView().findViewById(R.id.tvTrustLevelVerifiedPhotos)
val Fragment.tvTrustLevelAge: TextView get() = requireView().findViewById(R.id.tvTrustLevelAge)
val Fragment.tvTrustLevelEmail: TextView get() = requireView().findViewById(R.id.tvTrustLevelEmail)
val Fragment.tvTrustLevelTravelMode: TextView get() = requireView().findViewById(R.id.tvTrustLevelTravelMode)
val Fragment.clProfile: View get() = requireView().findViewById(R.id.clProfile)
val Fragment.clError: View get() = requireView().findViewById(R.id.clError)
