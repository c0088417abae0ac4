/*
 * Shows a loading indicator by playing an animated GIF through Glide into the fragment's image
 * view. Callers create it with newInstance, which attaches an Interaction delegate offering an
 * onCancel callback.
 */
package ir.quavolin.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.ImageViewTarget

class DialogLoading : Fragment() {
    // reference to interface
    private var delegate: Interaction? = null

    interface Interaction {
        fun onCancel()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.dialog_loading, container, false)
        val imageView = v.findViewById<ImageView>(R.id.imgIcon)
        // activity!! throws if the fragment is detached. The custom target puts the decoded GIF
        // drawable straight onto the view.
        Glide.with(activity!!)
            .asGif()
            .load(R.drawable.loading)
            .into(object : ImageViewTarget<GifDrawable>(imageView) {
                override fun setResource(resource: GifDrawable?) {
                    imageView.setImageDrawable(resource)
                }
            })


        setAutoHide()

        return v
    }

    fun setAutoHide() {


    }

    companion object {
        /**
         * The arguments Bundle stays empty, and the delegate is assigned directly to the field.
         */
        fun newInstance(delegate: Interaction): DialogLoading {
            val dialogFragment = DialogLoading()
            val args = Bundle()
            dialogFragment.delegate = delegate
            dialogFragment.arguments = args
            return dialogFragment
        }
    }
}
