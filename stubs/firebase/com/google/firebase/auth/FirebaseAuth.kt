// Stand-in for Firebase Authentication (firebase-auth, not served), a sign-in service: a plain stand-in
// with accounts in memory and only the members this app calls. One set of accounts per Application,
// so each Robolectric test starts signed out with none.
package com.google.firebase.auth

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseAuth private constructor() {
    private val accounts = HashMap<String, Pair<String, FirebaseUser>>()

    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> = signIn(FirebaseUser(this, null))

    /**
     * This stub accepts any email and password, unlike Firebase, which rejects short passwords and
     * badly formed addresses.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        if (email in accounts) Tasks.forException(FirebaseAuthUserCollisionException("The email address is already in use by another account."))
        else signIn(FirebaseUser(this, email).also { accounts[email] = password to it })

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val (known, user) = accounts[email] ?: return Tasks.forException(FirebaseException("There is no user with this email address."))
        return if (known == password) signIn(user) else Tasks.forException(FirebaseException("The password is invalid."))
    }

    fun signOut() { currentUser = null }

    /**
     * The returned task is already complete, unlike Firebase, where sign-in tasks complete later.
     */
    private fun signIn(user: FirebaseUser): Task<AuthResult> = Tasks.forResult(AuthResult(user.also { currentUser = it }))

    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> {
        if (credential.email in accounts) return Tasks.forException(FirebaseAuthUserCollisionException("This credential is already associated with a different user account."))
        accounts[credential.email] = credential.password to user
        user.email = credential.email
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private var instance: FirebaseAuth? = null
        private var app: Any? = null

        @JvmStatic @Synchronized fun getInstance(): FirebaseAuth {
            val current = ActivityThread.currentApplication()
            if (instance == null || app !== current) { instance = FirebaseAuth(); app = current }
            return instance!!
        }
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, email: String?) {
    val uid: String = UUID.randomUUID().toString().replace("-", "").take(28)

    var email: String? = email
        internal set

    var displayName: String? = null
        private set

    // A guest becomes a full account, keeping its uid, once an e-mail is linked.
    val isAnonymous: Boolean get() = email == null

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = auth.link(this, credential)

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        displayName = request.displayName
        return Tasks.forResult(null)
    }

    /**
     * forceRefresh is ignored. The token is only the uid and a time, unlike Firebase's signed JWT.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult("$uid.${System.currentTimeMillis()}"))
}

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val email: String, internal val password: String)

object EmailAuthProvider {
    fun getCredential(email: String, password: String) = AuthCredential(email, password)
}

class GetTokenResult internal constructor(val token: String?)

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName }

        fun build() = UserProfileChangeRequest(displayName)
    }
}

class FirebaseAuthUserCollisionException(message: String) : FirebaseException(message)
