/*
 * Inflates the no-internet screen and passes a click on its retry button to the Interaction given
 * to newInstance, which is the only place the delegate is set.
 */
package ir.quavolin.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class FragmentNoInternet : Fragment() {
    // reference to interface
    private var delegate: Interaction? = null

    interface Interaction {
        fun onTry()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.fragment_no_internet, container, false)
        // When no delegate was set, as after construction without newInstance, the click does
        // nothing.
        v.findViewById<View>(R.id.btnRetry).setOnClickListener { delegate?.onTry() }
        return v
    }

    companion object {
        fun newInstance(delegate: Interaction): FragmentNoInternet {
            val fragment = FragmentNoInternet()
            fragment.delegate = delegate
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
